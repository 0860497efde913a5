/*
 * Adapts a list of contact entries to list rows, each showing an image, a title, an info line and
 * a button. The entry's label picks both the button text and what a click does, handing the work
 * to a new DealWithContact. Rows are recycled through a ViewHolder that caches only the button.
 */
package com.ixlalor.healthcheck.contact;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;

import java.util.List;

public class DataAdapter extends BaseAdapter {
    Context context;
    int layout;
    List<contact> data;
    String countryCode;
    public DataAdapter(Context context,int layout,List<contact> data,String countryCode) {
        this.context = context;
        this.layout = layout;
        this.data = data;
        this.countryCode = countryCode;
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return data == null ? 0 : data.size();
    }
    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }
    @Override

    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e("TAG",String.valueOf(data));
        final contact contact = data.get(position);
        // The label and info are captured as finals for the click listener created below.
        final String value = contact.getInfo();
        final String label = contact.getLabel();
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // New rows are inflated without a parent and tagged with their holder, so a recycled
            // view can hand it back.
            convertView = LayoutInflater.from(context).inflate(layout, null);
            viewHolder.btn = convertView.findViewById(R.id.btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // These views are not cached in the holder and are looked up again each time a row is
        // bound.
        ImageView imageView= convertView.findViewById(R.id.image);
        TextView textView_title= convertView.findViewById(R.id.textview_title);
        TextView  textView_info= convertView.findViewById(R.id.textview_info);
        // Both phone labels get call text, whatsapp and weibo share the contact text, and an
        // unknown label leaves whatever text a recycled button already had.
        switch (label){
            case "tele":
                viewHolder.btn.setText(R.string.call);
                break;
            case "tele2":
                viewHolder.btn.setText(R.string.call);
                break;
            case "whatsapp":
                viewHolder.btn.setText(R.string.contact_us);
                break;
            case "online":
                viewHolder.btn.setText(R.string.open_online_link);
                break;
            case "mail":
                viewHolder.btn.setText(R.string.send_mail);
                break;
            case "weibo":
                viewHolder.btn.setText(R.string.contact_us);
                break;
            default:
                break;
        }
        imageView.setImageResource(contact.getContactImage());
        textView_title.setText(contact.getTitle());
        textView_info.setText(contact.getInfo());
        // A fresh listener replaces the one from the row's earlier binding, so a recycled button
        // acts on this entry.
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DealWithContact deal_with_contact = new DealWithContact();
                // Phone entries dial the info line, which holds the number, while the other labels
                // pass their own dedicated field.
                switch (label){
                    case "tele":
                        deal_with_contact.makeCall(context,value);
                        break;
                    case "tele2":
                        deal_with_contact.makeCall(context,value);
                        break;
                    case "whatsapp":
                        deal_with_contact.openWhatsApp(context,contact.getWhatsapp());
                        break;
                    case "online":
                        deal_with_contact.openUrl(context,contact.getOnline());
                        break;
                    case "mail":
                        deal_with_contact.sendMail(context,contact.getMail());
                        break;
                    case "weibo":
                        deal_with_contact.openWeiboByUid(context,contact.getWeibo());
                        break;
                    default:
                        break;
                }
            }
        });

        return convertView;
    }
}
