package com.talletia.easypdfcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.easypdfcloud.FileMetadata;
import com.talletia.easypdfcloud.QuickAction;
import com.talletia.easypdfcloud.R;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class FileListCustomAdapter.
 */
public class FileListCustomAdapter extends BaseAdapter implements Filterable {
	
	/** The file list. */
	private List<FileMetadata> fileList;
	/** The m inflater. */
	private LayoutInflater mInflater;
	/** The main activity. */
	private Activity mainActivity;
	/** The APP_SD_PATH. */
	private final String APP_SD_PATH = "/Android/data/com.easypdf.doc/";
	/** The THUMBSIZE. */
	private final int THUMBSIZE = 64;
	/** The m quick action. */
	private QuickAction mQuickAction;
	private AdView mAdView;

	/**
	 * In View holder.
	 */
	static class ViewHolder {

		/** File name. **/
		TextView mTitleText;

		/** More-actions icon. **/
		ImageView imgIcon;

		/** File type icon. **/
		ImageView docIcon;

		TextView dateCreated;
		TextView fileSize;

	}

	/**
	 * Instantiates a new file list custom adapter.
	 * 
	 * @param context
	 *            the context
	 * @param listData
	 *            the list data
	 */
	public FileListCustomAdapter(Context context,
			final List<FileMetadata> listData) {
		mInflater = LayoutInflater.from(context);
		// The context must be an Activity; any other Context fails this cast with a
		// ClassCastException.
		mainActivity = (Activity) context;
		// The list is kept by reference, not copied, so the caller's later changes to it show up
		// once notifyDataSetChanged runs.
		fileList = listData;
	}

	/**
	 * Gets the list view data.
	 * 
	 * @return the list view data
	 */
	public List<FileMetadata> getListViewData() {
		return fileList;

	}

	/**
	 * Sets the list data.
	 * 
	 * @param data
	 *            the new list data
	 */
	public void setListData(List<FileMetadata> data) {
		// The next filtering takes a new snapshot from this data.
		fileList = data;
		mOriginalValues = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return fileList.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public FileMetadata getItem(int item) {
		return fileList.get(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The id is the row position, so ids change whenever the filter changes which rows are
		// shown.
		return position;
	}

	/**
	 * Sets the m quick action.
	 * 
	 * @param mQuickAction
	 *            the new m quick action
	 */
	public void setmQuickAction(QuickAction mQuickAction) {
		this.mQuickAction = mQuickAction;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */

	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list, null);
			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.mTitleText = (TextView) convertView.findViewById(R.id.t_name);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.i_more);
			holder.docIcon = (ImageView) convertView.findViewById(R.id.i_icon);
			
			// The more-actions icon is the same on every row, so it is set once at inflation and
			// left alone when a row is reused.
			holder.imgIcon.setImageResource(R.drawable.br_down);
			holder.dateCreated = (TextView) convertView.findViewById(R.id.datecreated);
			holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			convertView.setTag(holder);

		} else {
			// Get the ViewHolder back to get fast access to the child views.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		FileMetadata file = fileList.get(position);

		final String fileName = file.getFileName();
		holder.mTitleText.setText(fileName);
		holder.fileSize.setText(file.getFileDimension());
		SimpleDateFormat sdf = new SimpleDateFormat(
				"MM/dd/yyyy HH:mm:ss");

		// The creation date is read as epoch milliseconds and formatted in the device's default
		// time zone. A value that is not numeric throws here.
		holder.dateCreated.setText(sdf.format(Long.valueOf(file.getCreationDate())));

		// Extensions are compared ignoring case, so "PDF" and "pdf" get the same icon.
		// getFileExt() must not return null. Anything unmatched falls through to the generic icon.
		if (file.getFileExt().equalsIgnoreCase("pdf")) {
			holder.docIcon.setImageResource(R.drawable.pdf);
		}  else if(file.getFileExt().equalsIgnoreCase("doc") || file.getFileExt().equalsIgnoreCase("docx") || file.getFileExt().equalsIgnoreCase("rtf") ){
			holder.docIcon.setImageResource(R.drawable.word_google_docs);
		} else if (file.getFileExt().equalsIgnoreCase("png")) {
			holder.docIcon.setImageResource(R.drawable.png_icon);
		} else if(file.getFileExt().equalsIgnoreCase("jpeg") || file.getFileExt().equalsIgnoreCase("jpg")){
			holder.docIcon.setImageResource(R.drawable.jpg);
		} else if(file.getFileExt().equalsIgnoreCase("png")) {
			holder.docIcon.setImageResource(R.drawable.png_icon);
		} else if (file.getFileExt().equalsIgnoreCase("gif")) {
			holder.docIcon.setImageResource(R.drawable.gif);
		} else if (file.getFileExt().equalsIgnoreCase("tiff")) {
			holder.docIcon.setImageResource(R.drawable.tiff);
		} else if (file.getFileExt().equalsIgnoreCase("bmp")) {
			holder.docIcon.setImageResource(R.drawable.bmp);
		} else if(file.getFileExt().equalsIgnoreCase("xlsx") || file.getFileExt().equalsIgnoreCase("xls")){
			holder.docIcon.setImageResource(R.drawable.excel_google_docs); 
		} else if(file.getFileExt().equalsIgnoreCase("ppt") || file.getFileExt().equalsIgnoreCase("pptx")){
			holder.docIcon.setImageResource(R.drawable.microsoft_powerpoint_shaped); 
		} else {
			holder.docIcon.setImageResource(R.drawable.text_x_generic); 
		}

		return convertView;
	}

	/** Unfiltered copy of the list, taken on the first filtering after setListData. */
	private ArrayList<FileMetadata> mOriginalValues;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filterable#getFilter()
	 */
	public Filter getFilter() {
		// A new Filter is built on every call. All of them share fileList and mOriginalValues.
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Filter delivers results on the UI thread. This swaps in the filtered list, while
				// the unfiltered rows stay in mOriginalValues.
				fileList = (ArrayList<FileMetadata>) results.values; // has
																		// the
																		// filtered
																		// values
				notifyDataSetChanged(); // notifies the data with new filtered
										// values
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults(); // Holds the results
																// of a filtering
																// operation in
																// values

				if (mOriginalValues == null) {
					// The snapshot is taken on the first filtering after setListData, and
					// performFiltering runs off the UI thread. Every later constraint is matched
					// against this copy.
					mOriginalValues = new ArrayList<FileMetadata>(fileList); // saves
																				// the
																				// original
																				// data
																				// in
																				// mOriginalValues
				}

				/********
				 * 
				 * If constraint(CharSequence that is received) is null returns
				 * the mOriginalValues(Original) values else does the Filtering
				 * and returns the filtered values
				 * 
				 ********/
				if (constraint == null || constraint.length() == 0) {
					// set the Original result to return
					results.count = mOriginalValues.size();
					// An empty or null constraint hands back the snapshot itself, so fileList and
					// mOriginalValues become the same list.
					results.values = mOriginalValues;
				} else {
					// Matching is a case-insensitive prefix test on the file name. For example,
					// "rep" matches "Report.pdf" but not "MyReport.pdf".
					constraint = constraint.toString().toLowerCase();
					List<FileMetadata> values = mOriginalValues;
					int count = values.size();
					List<FileMetadata> newValues = new ArrayList<FileMetadata>(
							count);

					for (int i = 0; i < count; i++) {
						FileMetadata row = values.get(i);
						String filetitle = row.getFileName().toString()
								.toLowerCase();
						// matches the contstraint with the title in the
						// mOriginalValues
						if (filetitle.startsWith(constraint.toString())) {
							newValues.add(row);

						}
					}
					// set the Filtered result to return
					results.count = newValues.size();
					results.values = newValues;

				}
				return results;

			}
		};
		return filter;
	}
}
