/*
 * Shows support contact options for a chosen country. onCreate fills a spinner with country names
 * and preselects the saved default country code, falling back to OT. On each selection it calls
 * init with the matching code and saves that code as the new default. init parses country_info.xml
 * from assets for that code, turns each non-empty channel into a contact entry in a fixed order,
 * and binds the list to a new DataAdapter. getResources is overridden so lookups through this
 * activity use a default configuration.
 */
package com.ixlalor.healthcheck.contact;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ixlalor.healthcheck.Country.Country;
import com.ixlalor.healthcheck.Country.pullxml;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.DefaultConfigUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewActivity extends Activity {
    /**
     * Shared with the adapter; init clears and refills it on each country change.
     */
    private List list = new ArrayList<>();
    private DataAdapter adapter;
    private ListView listView;
    private Country country = new Country();
    private Spinner spinner;
    private SharedPreferences sharedPreferences;
    private final static String DATA = "data";
    private int position;
    private SpinnerAdapter spinnerAdapter;
    private View actionBarImgView;
    /**
     * Codes looked up by spinner position to choose which country's data init loads.
     */
    private final List<String> mCountryCodeLists = Arrays.asList("CN", "HK", "IN", "US", "UK", "GE", "FR", "NE", "CA", "IT", "SP", "BE", "DE", "SW", "NO", "FI", "OT");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.contact_list);
        sharedPreferences = getSharedPreferences(DATA, Context.MODE_PRIVATE);
        List<String> countryCodeLists = DefaultConfigUtils.getCountryCodeArrayList();
        String defaultCountryCode = DefaultConfigUtils.getDefaultCountryCode(getApplicationContext());
        spinner = findViewById(R.id.spinner);
        spinnerAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_expandable_list_item_1, Arrays.asList(DefaultConfigUtils.getCountryNameList(getApplicationContext())));
        spinner.setAdapter(spinnerAdapter);
        // A saved code selects the row at its index in DefaultConfigUtils' list; an unknown code
        // selects the row at the index of OT.
        if (countryCodeLists.contains(defaultCountryCode)) {
            spinner.setSelection(countryCodeLists.indexOf(defaultCountryCode));
        } else {
            spinner.setSelection(countryCodeLists.indexOf("OT"));
        }
        // Each selection reloads the contact list and persists the chosen code as the default read
        // back in onCreate.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The code passed to init comes from mCountryCodeLists, while the stored code
                // comes from DefaultConfigUtils' list; both are indexed by the same position.
                String countryCode  = mCountryCodeLists.get(position);
                init(countryCode);
                String positionCountryCode = DefaultConfigUtils.getCountryCodeArrayList().get(position);
                DefaultConfigUtils.setDefaultCountryCode(getApplicationContext(), positionCountryCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
    /**
     * Each call applies a freshly defaulted Configuration to the returned Resources, so values
     * loaded through this activity follow the default configuration instead of the device's
     * current one.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config=new Configuration();
        // Reset the configuration to its defaults
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
    public void init(String countryCode) {
        // Cleared first so entries from the previously selected country do not remain.
        list.clear();
        InputStream inputStream;
        try {
            inputStream = getResources().getAssets().open("country_info.xml");
            // If opening or parsing throws, the trace is printed and country keeps the value it
            // held before, so the rows are built from that earlier object.
            country = pullxml.pull2xml(inputStream,countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        listView = findViewById(R.id.listView);
        // Rows are added in a fixed order: whatsapp, online, mail, weibo, then both phones; a
        // channel that is null or empty gets no row.
        if (country.getWhatsapp() != null && !country.getWhatsapp().isEmpty()) {
            contact contact = new contact();
            contact.setLabel("whatsapp");
            contact.setWhatsapp(country.getWhatsapp());
            contact.setContactImage(R.drawable.whatsapp);
            contact.setTitle(getResources().getString(R.string.Whatsapp));
            contact.setInfo(getResources().getString(R.string.Whatsapp_info));
            list.add(contact);
        }
        if (country.getOnline() != null && !country.getOnline().isEmpty()) {
            contact contact = new contact();
            contact.setLabel("online");
            contact.setOnline(country.getOnline());
            contact.setContactImage(R.drawable.online);
            contact.setTitle(getResources().getString(R.string.online_customer));
            contact.setInfo(getResources().getString(R.string.online_info));
            list.add(contact);
        }
        if (country.getMail() != null && !country.getMail().isEmpty()) {
            contact mail = new contact();
            mail.setLabel("mail");
            mail.setMail(country.getMail());
            mail.setContactImage(R.drawable.mail);
            mail.setTitle(getResources().getString(R.string.mail_contact));
            mail.setInfo(getResources().getString(R.string.mail_info));
            list.add(mail);
        }
        if (country.getWeibo() != null && !country.getWeibo().isEmpty()) {
            contact weibo = new contact();
            weibo.setLabel("weibo");
            weibo.setWeibo(country.getWeibo());
            weibo.setContactImage(R.drawable.weibo);
            weibo.setTitle(getResources().getString(R.string.weibo));
            // The info line is the account name from resources with an @ prefix.
            weibo.setInfo("@" + getResources().getString(R.string.onplus_weibo));
            list.add(weibo);
        }
        if (country.getTelephone() != null && !country.getTelephone().isEmpty()) {
            contact contact = new contact();
            contact.setLabel("tele");
            contact.setPhone(country.getTelephone());
            contact.setContactImage(R.drawable.phone);
            // When a language is given, it is appended to the title, so a phone row reads as the
            // service title followed by that language.
            if(country.getTelephone_language()!=null&&!country.getTelephone_language().isEmpty()){
                contact.setTitle(getResources().getString(R.string.customer_service_phone)+country.getTelephone_language());
            }else {
                contact.setTitle(getResources().getString(R.string.customer_service_phone));
            }

            // The number doubles as the info line, which is what DataAdapter dials on click.
            contact.setInfo(country.getTelephone());
            list.add(contact);
        }
        if (country.getTelephone2() != null && !country.getTelephone2().isEmpty()) {
            contact contact = new contact();
            contact.setLabel("tele2");
            contact.setPhone2(country.getTelephone2());
            contact.setContactImage(R.drawable.phone);
            if(country.getTelephone2_language()!=null&&!country.getTelephone2_language().isEmpty()){
                contact.setTitle(getResources().getString(R.string.customer_service_phone)+country.getTelephone2_language());
            }else {
                contact.setTitle(getResources().getString(R.string.customer_service_phone));
            }
            contact.setInfo(country.getTelephone2());
            list.add(contact);
        }
        // A new adapter is built over the same list on each call, and the country code is passed
        // along.
        adapter = new DataAdapter(this, R.layout.contact_list_info, list,countryCode);
        listView.setAdapter(adapter);
    }


}
