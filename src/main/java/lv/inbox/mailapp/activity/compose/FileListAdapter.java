/*
 * Renders each ComposeAttachment as a row of the layout passed to the constructor, filling in its
 * display name and a human-readable size. Row views are reused through the AttachmentHolder kept
 * in each row's tag, so view lookups run only when a row is first inflated.
 */
package lv.inbox.mailapp.activity.compose;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.util.StringUtils;

/**
 * Adapter to render a list of attachments in a compose message.
 */
public class FileListAdapter extends ArrayAdapter<ComposeAttachment> {
    private final String TAG = getClass().getName();
    private Context context;
    private int layoutResourceId;

    public FileListAdapter(final Context context, final int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        View row = convertView;
        AttachmentHolder attachmentHolder;

        if (row == null) {
            // The context must be an Activity, because its inflater is reached through this cast;
            // any other context throws ClassCastException on the first inflation.
            final LayoutInflater inflater =
                    ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            attachmentHolder = new AttachmentHolder();
            attachmentHolder.mime =
                    row.findViewById(R.id.message_view_attachment_item_mime_image);
            attachmentHolder.name =
                    row.findViewById(R.id.message_view_attachment_item_name);
            attachmentHolder.size =
                    row.findViewById(R.id.message_view_attachment_item_size);
            row.setTag(attachmentHolder);
        } else {
            attachmentHolder = (AttachmentHolder) row.getTag();
        }

        final ComposeAttachment attachment = getItem(position);

        attachmentHolder.name.setText(attachment.getDisplayName());
        // Going through bytesToHumanReadable means the value from getSize is treated as a byte
        // count.
        String humanReadableSize = StringUtils.bytesToHumanReadable(
                attachment.getSize());
        attachmentHolder.size.setText(humanReadableSize);

        return row;
    }

    /**
     * Caches a row's child views; its private constructor limits creation to code inside
     * FileListAdapter.
     */
    public class AttachmentHolder {
        public ImageView mime;
        public TextView name;
        public TextView size;

        private AttachmentHolder() {}
    }
}
