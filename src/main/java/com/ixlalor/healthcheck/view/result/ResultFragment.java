/*
 * Shows the result of one stored health check as an expandable list and lets the user save it or
 * mail it. An AsyncTask builds a unique number for the check and loads its categories from the
 * database. It regroups them under parent categories, writes the raw categories to an XML file and
 * zips that file with a password derived from the IMEI. The main thread then fills the adapter and
 * the summary counts. Both files are named after the unique number, so saving, attaching and
 * renaming on a country change all find them through it. Once a mail chooser has started, a flag
 * makes the next onResume offer a contact dialog.
 */
package com.ixlalor.healthcheck.view.result;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.healthcheck.Country.Country;
import com.ixlalor.healthcheck.Country.pullxml;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryBuilder;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkcategory.SimpleCheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.contact.ViewActivity;
import com.ixlalor.healthcheck.util.DefaultConfigUtils;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.util.ParseCheckResulttoXMLUtils;
import com.ixlalor.lib.app.OPAlertDialog;
import com.ixlalor.lib.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import main.java.com.oneplus.healthcheck.util.FileUtils;
import main.java.com.oneplus.healthcheck.util.OPUtils;
import main.java.com.oneplus.healthcheck.util.ZipUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ResultFragment extends Fragment {

    /**
     * Value of mInitType for results read from the database; the adapter is built with true only
     * in this case.
     */
    public static final int INTT_FORM_DATABASE = 0;
    /**
     * The other init type; with it the adapter is built with false.
     */
    public static final int INTT_FORM_MANAGER = 1;

    public static final String INIT_DATA_TYPE = "init_data_type";
    private static final String TELEPHONE = "TELEPHONE";
    private static final String COUNTRY = "COUNTRY";
    public static final String CHECK_ID = "check_id";
    /**
     * Default check id used when the arguments carry none; it is passed unchanged to the
     * CheckCategoryFactory database lookups.
     */
    public static final int LAST_CHECK_ID = -1;
    private static final String DATA = "data";
    /**
     * Key given to categories that match no configured key or old key; their items are gathered
     * into one trailing group.
     */
    private static final String NO_CLASS_CAT = "no_class_cat";

    private Context mContext;
    private int mInitType;
    private int mCheckId;
    /**
     * Spinner position chosen in the contact dialog; it indexes the country code list, which must
     * be in the same order as the country name list.
     */
    private int mSelectCountryId = 0;
    private SharedPreferences sharedPreferences;
    private ExpandableListView mListView;
    private TextView mSave;
    private TextView mShare;
    private TextView mUnique;
    private View mEmptyView;
    private View mNoDataView;

    /**
     * Holds the country code, a six-digit date, a six-digit time and the last four IMEI
     * characters, separated by spaces. It is set on the load task's background thread and
     * rewritten by maybeChangeUniqueNumberAndRenameFile.
     */
    private String mUniqueNumber;
    private ResultInfoView mResultInfoView;
    private CheckResultExpandableAdapter mResultAdpter;
    /**
     * Filled from the adapter in onPostExecute after setItemData, then shown by showListView.
     */
    private int mErrorCount;
    private int mRepairCount;
    private int mNormalCount;
    private int  mSkipCount;
    /**
     * Set only after a mail chooser starts successfully, so returning to the fragment shows the
     * help dialog once.
     */
    private boolean mSendMailOrNot;
    /**
     * Set by the load task and pointing into the Result directory.
     */
    private File resultXmlFile = null;
    private File resultZipFile = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The default here means "from database" unless onCreate finds arguments that override it.
        mInitType = INTT_FORM_DATABASE;
    }

    /**
     * Parent keys treated as software-scan results; processCategoriesForResult folds every
     * category under any of them into one combined group.
     */
    ArrayList<String> sofewareCategoryKey = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sofewareCategoryKey.add("cat_heating");
        sofewareCategoryKey.add("cat_power_consumption");
        sofewareCategoryKey.add("cat_stability");
        sofewareCategoryKey.add("cat_bluetooth");
        sofewareCategoryKey.add("cat_wifi");
        sofewareCategoryKey.add("cat_phone");
        sofewareCategoryKey.add("cat_mobile_network");
        sofewareCategoryKey.add("cat_unlock");
        sofewareCategoryKey.add("cat_other");

        mSendMailOrNot = false;
        // The "data" preferences file is opened here and stored in the field, but this class reads
        // nothing back from it.
        sharedPreferences = getContext().getSharedPreferences(DATA, Context.MODE_PRIVATE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mInitType = bundle.getInt(INIT_DATA_TYPE);
            // A missing check id falls back to LAST_CHECK_ID, but a missing init type reads as 0,
            // which is INTT_FORM_DATABASE.
            mCheckId = bundle.getInt(CHECK_ID, LAST_CHECK_ID);
        }

        //Replace the StrictMode VM policy so file:// URIs can be passed as mail attachments
        initError();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);

        initViews(view);
        // The view tree must exist first, because onPostExecute writes into the list and info view
        // that initViews creates.
        refreshViews();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only if sendMail launched a chooser, so the user returning from the mail app sees
        // the help prompt.
        if (mSendMailOrNot) {
            showCallServiceDialog();
            mSendMailOrNot = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view) {
        mListView = view.findViewById(R.id.check_result_list);
        // The boolean tells the adapter whether the data comes from the database.
        mResultAdpter = new CheckResultExpandableAdapter(mContext, (mInitType == INTT_FORM_DATABASE));
        mListView.setAdapter(mResultAdpter);

        View gapAboveInfo = LayoutInflater.from(mContext).inflate(R.layout.pref_category_gap_layout, mListView, false);
        mListView.addHeaderView(gapAboveInfo);
        mResultInfoView = new ResultInfoView(mContext);
        // The info view is added as a non-selectable header with the save, share and unique-number
        // controls. The two gap headers around it and the footer only add spacing.
        mListView.addHeaderView(mResultInfoView, null, false);
        View gapBelowInfo = LayoutInflater.from(mContext).inflate(R.layout.pref_category_gap_layout, mListView, false);
        mListView.addHeaderView(gapBelowInfo);
        View footerGap = LayoutInflater.from(mContext).inflate(R.layout.pref_category_gap_layout, mListView, false);
        mListView.addFooterView(footerGap);
        // Shown instead of the list when the load task finds no categories.
        mNoDataView = view.findViewById(R.id.no_data_view);


        mSave = mResultInfoView.findViewById(R.id.save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This copies the XML named after the unique number, which the load task keeps
                // beside the zip.
                copyPrivateToDownload(getContext(), mUniqueNumber);
            }
        });
        mShare = mResultInfoView.findViewById(R.id.share);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    contactCustomerService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mUnique = mResultInfoView.findViewById(R.id.unique_number);
        mUnique.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 得到剪贴板管理器
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData clipData = ClipData.newPlainText("Label", mUniqueNumber);
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(clipData);
                // Copies whatever mUniqueNumber holds when tapped, so after a country change the
                // new number is copied.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.copy_info), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void refreshViews() {
        // A new task is needed on every call because an AsyncTask instance can be executed only
        // once.
        LoadResultListDataTask loadResultListDataTask = new LoadResultListDataTask();
        loadResultListDataTask.execute();
    }

    @SuppressLint("InlinedApi")
    private void showCallServiceDialog() {
        // The negative button opens the contact activity; the neutral button only closes the
        // dialog, and it cannot be dismissed by tapping outside.
        new OPAlertDialog.Builder(getContext())
                .setTitle(R.string.look_for_help)
                .setMessage(R.string.look_for_help_info)
                .setNeutralButton(R.string.know, null)
                .setNegativeButton(R.string.call_customer_service, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jump_to_contact();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @SuppressLint("InlinedApi")
    private void showNoMailBoxDialog(Context context) {
        new OPAlertDialog.Builder(context)
                .setTitle(R.string.no_mailbox_title)
                .setMessage(R.string.no_mailbox_info)
                .setNegativeButton(R.string.know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void contactCustomerService() {
        // Fills a spinner with country names and preselects the stored default country. If that
        // code is not in the list, the entry for "OT" is selected. The phone field starts with the
        // stored phone number.
        View contactView = LayoutInflater.from(mContext).inflate(R.layout.dialog_quick_contact_layout, null);
        Spinner spinner = contactView.findViewById(R.id.spinner);
        spinner.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(DefaultConfigUtils.getCountryNameList(mContext))));
        List<String> codeList = DefaultConfigUtils.getCountryCodeArrayList();
        String defaultCountryCode = DefaultConfigUtils.getDefaultCountryCode(mContext);
        // Spinner positions line up with the code list, so the index of the code in one list
        // selects the matching name in the other.
        if (codeList.contains(defaultCountryCode)) {
            spinner.setSelection(codeList.indexOf(defaultCountryCode));
        } else {
            spinner.setSelection(codeList.indexOf("OT"));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is kept; it is turned into a country code when the user
                // confirms.
                mSelectCountryId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final EditText et_cellphone_number = contactView.findViewById(R.id.et_cellphone_number);
        et_cellphone_number.setText(DefaultConfigUtils.getDefaultPhoneNumber(mContext));
        new OPAlertDialog.Builder(getContext())
                .setTitle(R.string.contact)
                .setView(contactView)
                .setCancelable(false)
                .setNegativeButton(R.string.dont_send_result, null)
                .setPositiveButton(R.string.send_result, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order of steps matters: the chosen code and phone are stored first
                        // because sendMail reads them back from DefaultConfigUtils. The files are
                        // renamed before mailing so getUriLists builds the attachment path from
                        // the new number.
                        String newCode = DefaultConfigUtils.getCountryCodeArrayList().get(mSelectCountryId);
                        DefaultConfigUtils.setDefaultCountryCode(mContext, newCode);
                        maybeChangeUniqueNumberAndRenameFile(newCode);
                        String telenumber = et_cellphone_number.getText().toString().trim();
                        DefaultConfigUtils.setDefaultPhoneNumber(mContext, telenumber);
                        sendMail();
                    }
                }).show();
    }

    /**
     * The null checks let this run even if the views were never created.
     */
    private void showNoDataView() {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.VISIBLE);
        }
    }

    private void showListView() {
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
            if (mResultInfoView != null) {
                // Pushes the counts and number gathered by the load task into the header view; it
                // is only reached when the list view exists.
                mResultInfoView.setTitle(mErrorCount, mRepairCount);
                mResultInfoView.setSummary(mErrorCount, mRepairCount, mNormalCount, mSkipCount);
                mResultInfoView.setUniqueNumber(mUniqueNumber);
            }
        }

        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.GONE);
        }
    }

    public void sendMail() {

        // Picks the recipient from country_info.xml by the stored country code. If opening or
        // parsing fails, the empty Country created just before is used.
        String countryCode = DefaultConfigUtils.getDefaultCountryCode(mContext);
        Country country = new Country();
        try {
            country = pullxml.pull2xml(getResources().getAssets().open("country_info.xml"), countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mailAddress = country.getMail();
        List<Intent> emailIntents = new ArrayList<Intent>();
        Uri uri = Uri.parse("mailto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        // Lists the apps that accept mailto:, then sends each one an ACTION_SEND_MULTIPLE intent
        // aimed at its own component. Mail apps are found this way, yet the intent sent carries
        // attachments.
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(it, 0);
        if (activities != null && !activities.isEmpty()) {
            for (ResolveInfo info : activities) {
                String packageName = info.activityInfo.packageName;
                if ("com.tencent.qqmail.launcher.third.LaunchComposeNote".equals(info.activityInfo.name)) {
                    continue;
                }
                ArrayList<Uri> uris = getUriLists(mUniqueNumber);

                String[] email = {mailAddress};
                String[] ccmail = {"support-team@mail.example"};
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("application/octet-stream");

                String module = DeviceInfoUtils.getPhoneName(mContext);
                if (module == null || module.isEmpty()) {
                    module = "NULL";
                }
                String telenumber = DefaultConfigUtils.getDefaultPhoneNumber(mContext);
                if ("".equals(telenumber)) {
                    telenumber = "NULL";
                }
                String title = getContext().getResources().getString(R.string.mail_title) + mUniqueNumber;
                String content = getContext().getResources().getString(R.string.unique_number) + mUniqueNumber + "\n"
                        + getContext().getResources().getString(R.string.telenumber) + telenumber + "\n"
                        + getContext().getResources().getString(R.string.module) + module +"\nIMEI："+ getIMEI();

                intent.putExtra(Intent.EXTRA_EMAIL, email);  //收件人
                intent.putExtra(Intent.EXTRA_CC, ccmail);
                intent.putExtra(Intent.EXTRA_SUBJECT, title); //标题
                intent.putExtra(Intent.EXTRA_TEXT, content);  //正文
                intent.putExtra(Intent.EXTRA_STREAM, uris); //附件
                // Fixing the component makes every chooser entry open exactly that mail activity,
                // not a fresh resolution of the send intent.
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                emailIntents.add(intent);
            }
            try {
                // The first intent becomes the chooser's target and the rest go in as
                // EXTRA_INITIAL_INTENTS, so every collected app is offered once.
                Intent intent = Intent.createChooser(emailIntents.remove(0), "please choose\u00a0 ");
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailIntents.toArray(new Parcelable[0]));
                startActivity(intent);
                // Set only after startActivity returns without an exception, so a failed launch
                // shows no help dialog on resume.
                mSendMailOrNot = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached when nothing handles mailto:, so no attachment is built.
            mSendMailOrNot = false;
            showNoMailBoxDialog(mContext);
        }
    }

    /**
     * jump to contact activity
     */
    public void jump_to_contact() {
        Intent intent = new Intent();
        intent.setClass(getContext(), ViewActivity.class);
        startActivity(intent);
    }

    /**
     * getUrilists
     * @param unique_code String
     * @return ArrayList<uri>
     */
    public ArrayList<Uri> getUriLists(String unique_code) {
        String path;
        // For example, the number "IN 123456 654321 6789" gives <Result dir>/IN 123456 654321
        // 6789.zip.
        path = getPath(unique_code, ".zip");
        File file = new File(path);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(file));
        return uris;
    }

    private void initError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * genrate  unique code
     *
     * @param context
     * @param checkId
     * @return unique code
     */
    private String generateUniqueNumber(Context context, int checkId) {
        Date date = new Date();
        // The check's stored time from the database, not the current time, goes into the number,
        // so the same check id always yields the same date and time part.
        date.setTime(CheckCategoryFactory.getCheckTimebyCheckIdFromDB(context, checkId));
        SimpleDateFormat dateformat = new SimpleDateFormat("yyMMdd HHmmss");
        String imei = getIMEI();
        // Country code first, then a space: maybeChangeUniqueNumberAndRenameFile depends on this
        // layout to split off the code. The last four IMEI characters end the number.
        return DefaultConfigUtils.getDefaultCountryCode(context) + " " + dateformat.format(date) + " " + imei.substring(imei.length() - 4);
    }

    /**
     * maybeChangeUniqueNumberAndRenameFile
     * @param selectedCountryCode
     */
    public void maybeChangeUniqueNumberAndRenameFile(String selectedCountryCode) {
        // What comes before the first space is taken as the number's country code, because
        // generateUniqueNumber starts the number with the default country code and a space. It is
        // empty while no country has been chosen.
        String oldCode = mUniqueNumber.substring(0, mUniqueNumber.indexOf(' '));
        // Nothing changes when the user confirms the same country. A null code also leaves the
        // number and files as they are.
        if (selectedCountryCode != null && !selectedCountryCode.equals(oldCode)) {
            String oldUniqueNumber = mUniqueNumber;
            // Only the prefix is swapped; for example, "IN 123456 654321 6789" with "US" chosen
            // becomes "US 123456 654321 6789".
            mUniqueNumber = selectedCountryCode + mUniqueNumber.substring(oldCode.length());
            mResultInfoView.setUniqueNumber(mUniqueNumber);

            // The zip and the XML on disk are named after the unique number, and getUriLists and
            // the save look them up by the current number, so both are renamed.
            renameZipFile(oldUniqueNumber, mUniqueNumber, ".zip");
            new File(getPath(oldUniqueNumber, ".xml")).renameTo(new File(getPath(mUniqueNumber, ".xml")));
        }
    }

    /**
     * rename zipfile
     * @param oldUniqueNumber old code
     * @param newUniqueNumber  unique code
     * @param extension String
     */
    public void renameZipFile(String oldUniqueNumber, String newUniqueNumber, String extension) {
        // Two renames are needed: the XML entry inside the zip, then the zip file itself. The
        // entry is opened with the same IMEI-derived password used when zipping.
        File oldFile = new File(getPath(oldUniqueNumber, extension));
        File newFile = new File(getPath(newUniqueNumber, extension));
        try {
            // The entry name follows the XML file name that ZipUtils.zip stored in the load task.
            new ZipFile(oldFile, OPUtils.getUnzipPassword(getIMEI()).toCharArray()).renameFile(oldUniqueNumber + ".xml", newUniqueNumber + ".xml");
        } catch (ZipException e) {
            Log.e("ResultFragment", "create zip error:", e);
        }
        // This file rename runs even after a ZipException, which is only logged.
        oldFile.renameTo(newFile);
    }

    /**
     * getPath
     * @param filename String
     * @param extension String
     * @return path
     */
    public String getPath(String filename, String extension) {
        // Files live in the app-specific external "Result" directory. Called with two empty
        // strings, this returns that directory's path plus a trailing separator.
        return getContext().getExternalFilesDir("Result").getAbsolutePath() + File.separator + filename + extension;
    }

    /**
     * getIMEI
     * @return String
     */
    public String getIMEI() {
        // Reads slot 0; the number, the zip password and the mail body all use this value.
        return DeviceInfoUtils.getImei(getContext(), 0);
    }

    /**
     * Copies the result XML into the shared Downloads collection through MediaStore. A new
     * Downloads entry gets the unique number as display name and title and text/xml as its MIME
     * type, then the private file's bytes are streamed into it.
     */
    public void copyPrivateToDownload(Context context, String fileName) {
                String orgFilePath = getPath(fileName, ".xml");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "text/xml");
                values.put(MediaStore.Downloads.TITLE, fileName);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);


                // The insert returns the URI of the new entry, or null; a null skips opening the
                // output stream.
                Uri external = Uri.parse("content://media/external/downloads");
                ContentResolver resolver = context.getContentResolver();
                Uri insertUri = resolver.insert(external, values);
                InputStream ist = null;
                OutputStream ost = null;
                try {
                        ist = new FileInputStream(new File(orgFilePath));
                        // The bytes are copied only when both an entry URI and an output stream
                        // were obtained.
                        if (insertUri != null) {
                                ost = resolver.openOutputStream(insertUri);
                            }
                        if (ost != null) {
                                byte[] buffer = new byte[4096];
                                int byteCount = 0;
                                // Copies in 4096-byte chunks until read returns -1 at end of file,
                                // writing exactly the byteCount bytes read each time.
                                while ((byteCount = ist.read(buffer)) != -1) {
                                        ost.write(buffer, 0, byteCount);
                                    }
                            }
                        Toast.makeText(getContext(), getResources().getString(R.string.save_file), Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        // A missing source file also lands here, because the FileInputStream
                        // constructor throws FileNotFoundException, an IOException.
                        Log.i("copyPrivateToDownload--", "fail: " + e.getCause());
                    } finally {
                        // Both streams are closed here whatever happened above; each is skipped if
                        // it was never opened.
                        try {
                                if (ist != null) {
                                        ist.close();
                                    }
                                if (ost != null) {
                                        ost.close();
                                    }
                            } catch (IOException e) {
                                Log.i("copyPrivateToDownload--", "fail in close: " + e.getCause());
                            }
                    }
            }

    /**
     * Loads, groups and exports the result off the main thread, then updates the list and header
     * on the main thread.
     */
    class LoadResultListDataTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<CheckCategory> mResultCatList;

        @Override
        protected Boolean doInBackground(Void... params) {

            // The number is built before the files are written because it names them.
            mUniqueNumber = generateUniqueNumber(mContext, mCheckId);
            // The factory is chosen by the check type stored for this check id. All categories of
            // that check are read, plus the configured category layout that maps them to parents.
            CheckCategoryFactory catFactory = CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext(), CheckCategoryFactory.getCheckTypebyCheckIdFromDB(mContext, mCheckId));
            ArrayList<CheckCategory> catList = catFactory.getReadableCheckCategoriesFromDB(mCheckId);

            ArrayList<SimpleCheckCategory> simpleCatList = catFactory.getSimpleCheckCategories(true);
            ArrayList<CheckCategory> resultCatList = processCategoriesForResult(catList, simpleCatList);
            // An empty grouping leads to the no-data view, and in that case no XML or zip is
            // written.
            if (resultCatList == null || resultCatList.size() == 0) {
                return false;
            }
            // The grouped categories are handed to the adapter in onPostExecute, on the main
            // thread that the list reads the adapter on; the counts are read there after it.
            mResultCatList = resultCatList;

            // The Result directory is passed to FileUtils.deleteFiles before the new XML and zip
            // are written there.
            FileUtils.deleteFiles(new File(getPath("", "")));

            // The XML is written and zipped with a password derived from the IMEI. The zip is what
            // gets mailed; the XML stays for saving to Downloads.
            resultXmlFile = new File(getPath(mUniqueNumber, ".xml"));
            resultZipFile = new File(getPath(mUniqueNumber, ".zip"));
            ParseCheckResulttoXMLUtils.getInstance().parsetoXMLFile(mContext, resultXmlFile,catList);
            // The XML holds the ungrouped categories read from the database, not the regrouped
            // list shown on screen.
            ZipUtils.zip(resultXmlFile, resultZipFile, OPUtils.getUnzipPassword(getIMEI()));
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The counts must be read after setItemData, since the adapter works them out from
                // the data it was given.
                mResultAdpter.setItemData(mResultCatList);
                mErrorCount = mResultAdpter.getErrorCount();
                mRepairCount = mResultAdpter.getRepairCount();
                mNormalCount = mResultAdpter.getNormalCount();
                mSkipCount = mResultAdpter.getSkipCount();
                showListView();
                mResultAdpter.notifyDataSetChanged();
                // Every group starts expanded.
                for (int groupPosition = 0; groupPosition < mResultAdpter.getGroupCount(); groupPosition++) {
                    mListView.expandGroup(groupPosition);
                }

                // Returning true consumes group clicks, so groups can't be collapsed.
                mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        return true;
                    }
                });

            } else {
                showNoDataView();
            }
        }


        /**
         * 根据配置文件的父类Key进行分类
         * @param catList
         * @param simpleCatList
         * @return
         */
        private ArrayList<CheckCategory> processCategoriesForResult(ArrayList<CheckCategory> catList, ArrayList<SimpleCheckCategory> simpleCatList) {
            ArrayList<CheckCategory> resultCatList = new ArrayList<>();
            // A null or empty category list, or a null layout, gives an empty result, which
            // doInBackground treats as no data.
            if (catList == null || catList.size() == 0 || simpleCatList == null) {
                return resultCatList;
            }

            //给原有的CheckCategory设置parentKey
            for (CheckCategory each : catList) {
                //每一个都找一遍，找到了要要break，循环结束还没找
                int i = 0;
                // i counts the layout entries passed without a match, so i equal to the list size
                // means no break happened. For example, with three layout entries and no key
                // match, i ends at 3 and the old-key search runs.
                for (SimpleCheckCategory simpleCat : simpleCatList) {
                    if (TextUtils.equals(each.getKey(), simpleCat.getKey())) {
                        each.setParentKey(simpleCat.getParentKey());
                        each.setCategoryTitle(simpleCat.getCategoryTitle());
                        each.setParentCatTitle(simpleCat.getParentCatTitle());
                        break;
                    }
                    i++;
                }
                // With an empty layout list i is 0, which equals the size, so every category ends
                // up as NO_CLASS_CAT.
                if (i == simpleCatList.size()) {
                    i = 0;
                    for (SimpleCheckCategory simpleCat : simpleCatList) {
                        List<String> oldKeys = simpleCat.getOldKeys();
                        if (oldKeys != null && oldKeys.contains(each.getKey())) {
                            each.setParentKey(simpleCat.getParentKey());
                            each.setCategoryTitle(simpleCat.getCategoryTitle());
                            each.setParentCatTitle(simpleCat.getParentCatTitle());
                            break;
                        }
                        i++;
                    }
                    // Only a category that matches neither a current key nor an old key gets
                    // NO_CLASS_CAT. Its parent key and titles are left as they were.
                    if (i == simpleCatList.size()) {
                        each.setKey(NO_CLASS_CAT);
                    }
                }

            }
            //没有分类的放到此处
            CheckCategory noClassCat = new CheckCategoryBuilder(mContext, NO_CLASS_CAT).build();
            //把分类的为一个父类添加至resultList
            boolean softwareScanAdded = false;
            // Each group keeps the order in which its parent key first appears in catList.
            for (CheckCategory each : catList) {
                String parentKey = each.getParentKey();

                // The first category under a software-scan parent builds one combined
                // software-scan group; the other software categories are then passed over.
                if (sofewareCategoryKey.contains(parentKey)) {
                    //software scan相关的项目
                    if (!softwareScanAdded) {
                        // The first software category found builds the one combined group, keyed
                        // by that category's parent key. The inner loops then scan the whole list,
                        // giving one status-label item per software category.
                        CheckCategory resultCat = new CheckCategoryBuilder(mContext, parentKey).build();
                        // The combined group's parent key is set to "heating", whichever software
                        // parent it was keyed by.
                        resultCat.setParentKey("heating");
                        resultCat.setCategoryTitle(mContext.getResources().getString(R.string.software_scan_title));
                        ArrayList<CheckItem> checkItems = new ArrayList<>();
                        // The keys in sofewareCategoryKey are distinct, so each category adds at
                        // most one item.
                        for (CheckCategory category : catList) {
                            for (String softwareKey : sofewareCategoryKey) {
                                //software scan相关的项目
                                if (TextUtils.equals(softwareKey, category.getParentKey())) {
                                    SysAutoCheckItem sysAutoCheckItem = new SysAutoCheckItem(mContext);
                                    sysAutoCheckItem.setTitle(category.getCategoryTitle());
                                    sysAutoCheckItem.setCheckResultLabel();
                                    checkItems.add(sysAutoCheckItem);
                                }
                            }
                        }
                        resultCat.addCheckItems(checkItems);
                        resultCatList.add(resultCat);
                        softwareScanAdded = true;
                    }
                    continue;
                }

                //不在配置文件中的单独放一边，之后单独处理
                if (TextUtils.equals(each.getKey(), NO_CLASS_CAT)) {
                    //此处集合不添加
                    noClassCat.addCheckItems(each.getCheckItemList());
                } else {
                    //将同一个父类下的检查项放在一起
                    int i = 0;
                    // Like the first pass, i equal to the list size afterwards means no group with
                    // this parent key exists yet.
                    for (CheckCategory resultCat : resultCatList) {
                        if (TextUtils.equals(resultCat.getCategoryKey(), parentKey)) {
                            resultCat.addCheckItems(each.getCheckItemList());
                            break;
                        }
                        i++;
                    }
                    // The new group takes its title from the parent category title that the first
                    // pass copied from the layout.
                    if (i == resultCatList.size()) {
                        //此处为新的标题，需要存入集合中
                        CheckCategory resultCat = new CheckCategoryBuilder(mContext, parentKey).build();
                        resultCat.setCategoryTitle(each.getParentCatTitle());
                        resultCat.addCheckItems(each.getCheckItemList());
                        resultCatList.add(resultCat);
                    }
                }
            }
            //添加没有Class的CheckCat 集合至Result集合中
            if (noClassCat.getCheckItemList().size() > 0) {
                if (resultCatList.size() > 0) {
                    noClassCat.setCategoryTitle(mContext.getString(R.string.no_class_cat));
                } else {
                    noClassCat.setCategoryTitle(mContext.getString(R.string.result_all_cat));
                }
                resultCatList.add(noClassCat);
            }
            return resultCatList;
        }
    }
}
