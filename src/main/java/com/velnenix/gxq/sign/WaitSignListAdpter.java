/*
 * Fills a list view with one row per document awaiting signature, taken from the supplied
 * WaitSignPdf list. A row layout is inflated only when no recycled view is offered. Its three text
 * views are then cached in a holder stored as the view's tag. Each bind shows the file name
 * without its extension, the creation time as a formatted date, and the client name. The list is
 * held by reference, so the count and items follow its current contents.
 */
package com.velnenix.gxq.sign;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenix.gxq.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WaitSignListAdpter extends BaseAdapter {

    private List<WaitSignPdf> waitSignList;
    private Context context;

    public WaitSignListAdpter(Context context , List<WaitSignPdf> waitSignList){
        this.context = context;
        this.waitSignList = waitSignList;
    }

    @Override
    public int getCount() {
        return waitSignList.size();
    }

    @Override
    public Object getItem(int position) {
        return waitSignList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WaitSignHolder waitSignHolder;
        // A null convertView means no recycled row is available. Inflating and looking up the
        // views once lets later binds skip findViewById.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.wait_pdf_titile , null);
            waitSignHolder = new WaitSignHolder();
            waitSignHolder.pdfFileName = (TextView) convertView.findViewById(R.id.pdfFileName);
            waitSignHolder.createdTime = (TextView) convertView.findViewById(R.id.createTime);
            waitSignHolder.clientName = (TextView) convertView.findViewById(R.id.clientName);
            convertView.setTag(waitSignHolder);
        }else {
            waitSignHolder = (WaitSignHolder) convertView.getTag();
        }
        String pdfFileName = waitSignList.get(position).getPdfFileName();
        // Drops everything from the last dot onward, so "contract.v2.pdf" becomes "contract.v2". A
        // name with no dot is kept as is.
        pdfFileName = pdfFileName.lastIndexOf(".") < 0 ? pdfFileName : pdfFileName.substring(0 , pdfFileName.lastIndexOf("."));
        waitSignHolder.pdfFileName.setText(pdfFileName);
        Log.e(WaitSignListAdpter.class.getName()  , "pdfFileName:"+waitSignList.get(position).getPdfFileName());
        String createdTimeStr = waitSignList.get(position).getCreatedTime();
        // The stored time must be a decimal count of milliseconds since the epoch. A non-numeric
        // string throws NumberFormatException here and the row fails to bind.
        Long createdTime = new Long(createdTimeStr);
        Date date = new Date(createdTime);
        Log.e(WaitSignListAdpter.class.getName()  , "createdTime:"+createdTimeStr);
        // Formats in the device's default time zone and locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        waitSignHolder.createdTime.setText(simpleDateFormat.format(date));
        waitSignHolder.clientName.setText(waitSignList.get(position).getClientName());
        return convertView;
    }

    /**
     * Holds the row's three text views so each bind can reuse them through the view tag.
     */
    class WaitSignHolder{
        TextView pdfFileName;
        TextView createdTime;
        TextView clientName;
    }
}
