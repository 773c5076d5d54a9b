/*
 * Binds PdfSignedInfo records to list rows that show the file name without its extension, the
 * creation time, the client name and the push time. Recycled rows are reused through a holder
 * stored as the row's tag, so views are looked up only when a new row is inflated. Times arrive as
 * strings of epoch milliseconds and are formatted in the device's default time zone.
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

/**
 * 已签列表自定义适配器
 */
public class SignedListAdpter extends BaseAdapter {
    private Context context;
    private List<PdfSignedInfo> pdfSignedList;
    public SignedListAdpter(Context context, List<PdfSignedInfo> pdfSignedList){
        this.context = context;
        this.pdfSignedList = pdfSignedList;
    }
    @Override
    public int getCount() {
        return pdfSignedList.size();
    }

    @Override
    public Object getItem(int position) {
        return pdfSignedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PdfSignedHolder pdfSignedHolder ;
        // A new row is inflated only when no recycled view is supplied; otherwise its holder is
        // read back from the tag set below.
        if(convertView == null){
            //获取view对象
            convertView = LayoutInflater.from(context).inflate(R.layout.pdf_signed_titile,null);
            pdfSignedHolder = new PdfSignedHolder();
            pdfSignedHolder.pdfFileName = convertView.findViewById(R.id.pdfFileName);
            pdfSignedHolder.createdTime = convertView.findViewById(R.id.createTime);
            pdfSignedHolder.clientName = convertView.findViewById(R.id.clientName);
            pdfSignedHolder.pushTime = convertView.findViewById(R.id.pushTime);
            convertView.setTag(pdfSignedHolder);
        }else{
            pdfSignedHolder = (PdfSignedHolder) convertView.getTag();
        }
        //初始化标题
        String pdfFileName = pdfSignedList.get(position).getPdfFileName();
        // Only the part from the last dot onward is cut, so "contract.v2.pdf" shows as
        // "contract.v2", and a name with no dot is shown unchanged.
        pdfSignedHolder.pdfFileName.setText(pdfFileName.lastIndexOf(".") < 0 ? pdfFileName : pdfFileName.substring(0,pdfFileName.lastIndexOf(".")));
        Log.e(SignedListAdpter.class.getName(),"pdfFileName:"+pdfSignedList.get(position).getPdfFileName());
        //初始化创建时间
        String createdTime = pdfSignedList.get(position).getCreatedTime();
        // createdTime must be a numeric string, because new Long parses it as milliseconds since
        // the epoch.
        long lcc = new Long(createdTime);
        Date date = new Date(lcc);
        Log.e(SignedListAdpter.class.getName(),"createdTime:"+createdTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        pdfSignedHolder.createdTime.setText(sdf.format(date));
        //初始化委托方
        pdfSignedHolder.clientName.setText(pdfSignedList.get(position).getClientName());
        String pushTime = pdfSignedList.get(position).getPushTime();
        // A missing push time sets empty text, so a recycled row does not keep the previous item's
        // time.
        if(pushTime!=null){
            long rlc = new Long(pushTime);
            Date pushDate = new Date(rlc);
            pdfSignedHolder.pushTime.setText(sdf.format(pushDate));
        }else{
            pdfSignedHolder.pushTime.setText("");
        }
        return convertView;
    }
    class PdfSignedHolder{
        TextView pdfFileName;//pdf文件标题
        TextView createdTime;//创建时间
        TextView clientName;//委托方
        TextView pushTime;//推送时间
    }
}
