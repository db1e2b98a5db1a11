/*
 * Shows attachments as list rows with a name and a readable size, and passes row taps to the
 * listener given in the constructor. getView reuses recycled rows through an AttachmentHolder kept
 * in the row's tag, so views are looked up once per inflated row. addAll feeds an array into the
 * adapter one item at a time.
 */
package lv.inbox.mailapp.activity.message.attachment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.util.StringUtils;

public class AttachmentListAdapter extends ArrayAdapter<Attachment> {
    private final String TAG = this.getClass().getName();
    /**
     * Callback for a tapped row. It receives the attachment at that position and the adapter's
     * context.
     */
    public interface  OnAttachmentClickedListener {
        void attachmentClicked(Attachment attachment, Context context);
    }

    private Context context;
    private int layoutResourceId;
    private OnAttachmentClickedListener listener;

    public AttachmentListAdapter (Context context,
                                  int layoutResourceId,
                                  OnAttachmentClickedListener listener) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        AttachmentHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new AttachmentHolder();
            holder.mime = (ImageView) row.findViewById(R.id.message_view_attachment_item_mime_image);
            holder.name = (TextView) row.findViewById(R.id.message_view_attachment_item_name);
            holder.size = (TextView) row.findViewById(R.id.message_view_attachment_item_size);
            row.setTag(holder);
        } else {
            holder = (AttachmentHolder) row.getTag();
        }

        Attachment attachment = getItem(position);
        holder.name.setText(attachment.name);
        holder.size.setText(StringUtils.bytesToHumanReadable(attachment.size()));
        // The click listener is set again on every bind because a recycled row may last have shown
        // another position. The item is fetched when the row is tapped, using the position
        // captured here.
        row.setOnClickListener((r)->listener.attachmentClicked(getItem(position), context));
        return row;
    }

    @Override
    public void addAll(Attachment[] attachments) {
        for(Attachment a : attachments) {
            this.add(a);
        }
    }

    /**
     * View cache for one row. The private constructor means only the enclosing adapter creates
     * instances.
     */
    public class AttachmentHolder {
        public ImageView mime;
        public TextView name;
        public TextView size;

        private AttachmentHolder() {}
    }
}
