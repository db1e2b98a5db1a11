/*
 * Presents the attachments held by a FileListAdapter as one collapsible group. There is no group
 * while the list is empty and exactly one otherwise; each child position maps to the same position
 * in the wrapped adapter, and the group header shows a pluralised attachment count. Child rows are
 * drawn by the wrapped adapter itself, so its row layout and data appear here unchanged.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import lv.inbox.mailapp.R;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final FileListAdapter adapter;
    private final Context context;

    public ExpandableListAdapter(final FileListAdapter adapter,
                                 final Context context) {

        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids are plain positions, which shift when an attachment is removed, so they cannot
        // be reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition,
                                     final int childPosition) {
        return true;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // There is at most one group, so a constant id is enough.
        return 0;
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return adapter.getItem(childPosition);
    }

    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             final boolean isLastChild,
                             final View view,
                             final ViewGroup viewGroup) {
        return adapter.getView(childPosition, view, viewGroup);
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return (adapter.getCount());
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return ("XXXX");
    }

    @Override
    public int getGroupCount() {
        // Three attachments give one group with three children; none gives zero groups, so no
        // header is drawn.
        return (adapter.getCount() > 0 ? 1 : 0);
    }

    @Override
    public View getGroupView(final int groupPosition,
                             final boolean isExpanded,
                             final View view,
                             final ViewGroup viewGroup) {
        String label = null;
        // The count is read on every bind, so the header follows the wrapped adapter's current
        // size.
        int counter = this.adapter.getCount();

        // The count both selects the plural form and fills its format argument.
        label = this.context.getResources()
                .getQuantityString(R.plurals.attachments_count,
                                   counter,
                                   counter);

        View v = view;

        // A recycled header view is reused as is; only a missing one is inflated.
        if (v == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.attachment_collapsed, null);
        }

        final TextView collapsedAttachmentList =
                v.findViewById(R.id.attachment_list_collapsed);
        collapsedAttachmentList.setTypeface(null, Typeface.BOLD);
        collapsedAttachmentList.setText(label);

        return v;
    }
}
