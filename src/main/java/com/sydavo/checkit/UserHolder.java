/*
 * Caches one list_users row and its name, company and checkbox views for SearchActivity's adapter;
 * listView is the whole row, which the name filter resizes and hides.
 */
package com.sydavo.checkit;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class UserHolder extends RecyclerView.ViewHolder {

    private final String TAG = getClass().getSimpleName();

    protected TextView name, company;
    protected CheckBox checkedIn;
    protected View listView;

    UserHolder(View itemView) {
        super(itemView);

        listView = itemView;
        name = itemView.findViewById(R.id.name);
        company = itemView.findViewById(R.id.company);
        checkedIn = itemView.findViewById(R.id.checkin);
    }
}
