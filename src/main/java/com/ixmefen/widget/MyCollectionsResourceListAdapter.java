/*
 * Extends ResourceListAdapter with one extra trailing GoToRamble row that appears once the base
 * adapter holds at least m_total items. The row's text tells the user whether the catalog is empty
 * or fully listed for the current MyCollectionsActivity state, and its button names the catalog.
 */
package com.ixmefen.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmefen.base.MyCollectionsActivity;
import com.ixmefen.base.R;

public class MyCollectionsResourceListAdapter extends ResourceListAdapter{
    /**
     * This is the catalog's known total item count, and it is also the position of the extra row.
     */
    private int m_total = 0; // 总数目
    private String m_catalogName;
    
    public MyCollectionsResourceListAdapter(String catalogName, int total) {
        super(catalogName);
        m_total = total;
        m_catalogName = catalogName;
    }
    
    public String getCatalogName()
    {
        return m_catalogName;
    }

    @Override
    public int getCount() {
        // With 20 items in total and 20 loaded there are 21 rows; with 10 of 20 loaded there are
        // just 10, so the extra row appears only after everything is loaded.
        int count = super.getCount();
        return (count >= m_total) ? (count + 1) : count; // 末尾多出的一条为GoToRamble
    }

    @Override
    public View getView(int position, View convertView, ListLikeLinearLayout parent) {
        View v = null;
        // The context must be a MyCollectionsActivity. A recycled convertView is reused only if it
        // is a GoToRamble; otherwise, or when it is null, a new row is built. Labels are set only
        // on a newly built row, so a reused row keeps its earlier text.
        if(m_total == position){
            try{
                v = (GoToRamble)convertView;
            }catch(ClassCastException ex){
                v = null;
            }

            if(null == v){
                v = new GoToRamble(parent.getContext());
                // 标签
                String tab ;
                int state = ((MyCollectionsActivity)parent.getContext()).getState();
                if(state == MyCollectionsActivity.STATE_MY_WISH){
                    tab = parent.getContext().getString(R.string.my_wish);
                }else if(state == MyCollectionsActivity.STATE_MY_DOING){
                    tab = parent.getContext().getString(R.string.my_doing);
                }else{
                    tab = parent.getContext().getString(R.string.my_did);
                }
                // 计数
                if(0 == m_total){
                    TextView text = (TextView)v.findViewById(R.id.text);
                    text.setText(parent.getContext().getResources().getString(R.string.not_yet) + tab + m_catalogName);
                }else{
                    TextView text = (TextView)v.findViewById(R.id.text);
                    text.setText(parent.getContext().getResources().getString(R.string.no_more) + tab + m_catalogName);
                }
                Button button = (Button)v.findViewById(R.id.button);
                button.setText(parent.getContext().getResources().getString(R.string.go) + m_catalogName
                    + parent.getContext().getResources().getString(R.string.ramble));
            }
        }else{
            v = super.getView(position, convertView, parent);
        }

        return v;
    }

}
