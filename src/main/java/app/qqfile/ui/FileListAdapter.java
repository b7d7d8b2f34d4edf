/*
 * Binds the files of the QQ file list to CardView items in a RecyclerView. For a .mrp file that
 * DeviceUtils.isMrpgFile accepts, a card shows the MRP's display name, internal name, description,
 * author and icon read through MrpReader; any other file shows its name, modification time and
 * size. Each card gets a click listener that opens the file's popup menu.
 */
package app.qqfile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileUtils;
import app.http2.DeviceUtils;
import app.main.MrpUtils;
import mrp.MrpFileUtils;
import mrp.MrpReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dallevan.mrpstore.R;

public final class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    /**
     * Taken from the first parent in onCreateViewHolder and used when loading MRP icons during
     * binding.
     */
    public Context context;
    /**
     * Set by LoadFileListTask; the popup menu listener casts it to reach the activity.
     */
    public FileClickOwner listener;
    /**
     * The list passed in is stored as is, so changes to it show through once the adapter is
     * notified.
     */
    public final List<File> files;

    public FileListAdapter(ArrayList<File> fileList) {
        files = fileList;
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        public CardView itemView;
        public TextView nameText;
        public TextView mrpNameText;
        public TextView mrpFileNameText;
        public TextView detailText;
        public TextView vendorText;
        public LinearLayout mrpInfoLayout;
        public ImageView iconView;

        public FileViewHolder(View itemView) {
            super(itemView);
            // The item layout's root must be a CardView, or this cast throws.
            this.itemView = (CardView) itemView;
            nameText = itemView.findViewById(R.id.qq_file_item_name);
            mrpNameText = itemView.findViewById(R.id.qq_file_item_mrp_name);
            mrpFileNameText = itemView.findViewById(R.id.qq_file_item_mrp_file_name);
            detailText = itemView.findViewById(R.id.qq_file_item_detail);
            vendorText = itemView.findViewById(R.id.qq_file_item_vendor);
            mrpInfoLayout = itemView.findViewById(R.id.qq_file_name_linear);
            iconView = itemView.findViewById(R.id.qq_file_item_icon);
        }
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (context == null)
            context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.qq_file_item, parent, false);

        FileViewHolder holder = new FileViewHolder(view);
        // One listener per holder, created once; it looks up the position on each click.
        holder.itemView.setOnClickListener(new FileItemMenuClickListener(this, holder));

        return holder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        // 界面绑定之前要做的准备工作
        File f = files.get(position);
        String fileName = f.getName();
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

        // A .mrp that is not an MRP file (MrpReader refuses it) is shown as a plain file.
        if (extension.equals("mrp") && DeviceUtils.isMrpgFile(f)) {
            String mrpPath = f.getAbsolutePath();
            MrpReader loader = new MrpReader(mrpPath);
            MrpFileUtils.MrpConfig cfg = loader.load();
            holder.nameText.setText(fileName);
            holder.mrpNameText.setText("名称：" + cfg.displayName);
            holder.mrpFileNameText.setText("内部名：" + cfg.fileName);
            holder.detailText.setText(cfg.description);
            holder.vendorText.setText(cfg.appAuthor);
            holder.mrpInfoLayout.setVisibility(View.VISIBLE);
            holder.detailText.setVisibility(View.VISIBLE);
            MrpUtils.loadIcon(context, holder.iconView, cfg.appId);
        } else {
            holder.nameText.setText(fileName);
            holder.mrpInfoLayout.setVisibility(View.GONE);
            holder.detailText.setVisibility(View.GONE);
            String fileSize = FileUtils.formatSize(f.length());
            long timestamp = f.lastModified();
            Date last_modified = new Date(timestamp);
            // Formats with the default locale and time zone to minute precision, then puts the
            // size after two spaces.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String last_modified_s = sdf.format(last_modified);
            holder.vendorText.setText(last_modified_s + "  " + fileSize);
            // Any non-MRP file, zip or not, gets this icon.
            holder.iconView.setImageResource(R.drawable.ic_file_zip);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
