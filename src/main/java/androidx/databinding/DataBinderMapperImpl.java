/*
 * Adds the app package's generated mapper at construction; MergedDataBinderMapper then answers
 * lookups through the mappers it holds.
 */
package androidx.databinding;

/**
 * DataBindingUtil builds this class by name. The app's mapper hands on to the library's
 * base-adapters mapper through its collectDependencies(), which addMapper follows.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new lv.inbox.mailapp.DataBinderMapperImpl());
  }
}
