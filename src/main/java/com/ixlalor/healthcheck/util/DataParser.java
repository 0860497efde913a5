package com.ixlalor.healthcheck.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.util.Log;

import com.ixlalor.healthcheck.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DataParser {

    private static final String TAG = "DataParser";
    public static final int ISSUE_TOTAL_RESTART = 1;
    public static final int ISSUE_CRASH_SYSTEM_SERVER = 2;
    public static final int ISSUE_CRASH_MODEM = 3;
    public static final int ISSUE_BLOCK_SYSTEM_SERVER = 4;
    public static final int ISSUE_CURRENT_STANDBY = 5;
    public static final int ISSUE_APK_INSTALL_FAIL = 6;
    public static final int ISSUE_OTA_FAIL = 7;
    public static final int ISSUE_RESTART_UNKNOWN_REASON = 8;
    public static final int ISSUE_SUBSYSTEM_ERROR = 9;
    //fingerprint
    public static final int ISSUE_FP_DIE =10;
    public static final int ISSUE_FP_RESET_BYHM=11;
    public static final int ISSUE_FP_HW_ERROR=12;
    //network
    public static final int ISSUE_NETWORK_DISCONNECT = 13;
    public static final int ISSUE_NO_SIGNAL = 14;
    //power
    public static final int ISSUE_POWER_MUSIC = 15;
    public static final int ISSUE_POWER_DOWNLOAD = 16;
    public static final int ISSUE_POWER_WIFI_WAKEUP = 17;
    public static final int ISSUE_POWER_MODEM_WAKEUP = 18;
    public static final int ISSUE_POWER_ALARM_WAKEUP = 19;
    public static final int ISSUE_POWER_HW_SUBSYSTEM = 20;
    public static final int ISSUE_POWER_OTHER = 21;
    //heat
    public static final int ISSUE_KERNEL_PANIC = 22;
    public static final int ISSUE_HEAT_PLAY_WHEN_DASH = 23;
    public static final int ISSUE_HEAT_PLAY_WHEN_CHARGE = 24;
    public static final int ISSUE_HEAT_CPU_LOAD = 25;
    public static final int ISSUE_HEAT_UNKNOWN_REASON = 26;
    public static final int ISSUE_HEAT_CAMERA_WHEN_CHARGE = 27;
    public static final int ISSUE_HEAT_CAMERA = 28;

    public static final int ISSUE_LOSE_SIMCARD = 29;
    public static final int ISSUE_LAG = 30;
    public static final int ISSUE_CRASH_APP = 31;
    public static final int ISSUE_ROOT = 32;
    public static final int ISSUE_LAG_SOUND = 33;
    public static final int ISSUE_RECORD_VIDEO = 34;
    public static final int ISSUE_RECORD_AUDIO = 35;
    public static final int ISSUE_REGISTER_SOUND = 36;
    public static final int ISSUE_DASH_FAIL = 37;

    public static final int ISSUE_WIFI_CONN_FAIL = 38;
    public static final int ISSUE_WIFI_OPEN_FAIL = 39;
    public static final int ISSUE_WIFI_DISCONNECT = 40;
    public static final int ISSUE_WIFI_SUSPEND_FAILED = 41;
    public static final int ISSUE_GPS_LOCATION_FAILED = 42;
    //nfc
    public static final int ISSUE_NFC_ESE_LOCKED =43;
    public static final int ISSUE_NFC_POWER_CONSUMPTION =44;
    //bluetooth
    public static final int ISSUE_BT_PAIR_FAILED=45;
    public static final int ISSUE_WIFI_OPEN_CLOSE_FAIL = 46;
    public static final int ISSUE_AUDIOTRACK_CREATE_FAIL = 47;
    public static final int ISSUE_RECORD_INPUT_BE_OPENED = 48;
    public static final int ISSUE_AUDIO_STREAM_MISUSE = 49;
    public static final int ISSUE_AUDIO_STREAM_MISUSE2 = 50;
    public static final int ISSUE_AUDIO_STREAM_MISUSE3 = 51;
    public static final int ISSUE_AUDIO_ADSP_FAIL = 52;
    public static final int ISSUE_WIFI_SYMBOL_ERROR = 53;
    public static final int ISSUE_POWER_NETWORK_WAKEUP = 54;
    public static final int ISSUE_POWER_NO_SIGNAL = 55;
    public static final int ISSUE_POWER_TELECOM_SHORT_MESSAGE = 56;
    public static final int ISSUE_BATTER_ERROR = 57;
    public static final int ISSUE_CHARGE_STOP = 58;
    public static final int ISSUE_CHARGE_CYCLE = 59;
    public static final int ISSUE_CHARGE_CURRENT_LOW = 60;
    public static final int ISSUE_CHARGE_ABNORMAL_STOP = 61;
    public static final int ISSUE_DASH_CHARGE_ERROR = 62;
    public static final int ISSUE_CHARGER_INSERT = 63;
    public static final int ISSUE_CHARGER_REMOVE = 64;
    public static final int ISSUE_DROP_CALL_MO = 65;
    public static final int ISSUE_DROP_CALL_MT_CSFB = 66;
    public static final int ISSUE_DROP_CALL_MT_NW_REJECT = 67;
    public static final int ISSUE_DROP_CALL_MT_RRC = 68;
    public static final int ISSUE_DROP_CALL_MT_RACH = 69;
    public static final int ISSUE_DROP_CALL_MT_RLF = 70;
    public static final int ISSUE_DROP_CALL_MT_PAGING = 71;
    public static final int ISSUE_DROP_CALL_MT_DISCONNECT = 72;
    public static final int ISSUE_CANNOT_USE_4G_NETWORK = 73;
    public static final int ISSUE_NO_SERVICE_DENIED = 74;
    public static final int ISSUE_NO_SERVICE_ERR_LOGIN_FAILED = 75;
    public static final int ISSUE_CANNOT_USE_4G_SIM = 76;
    public static final int ISSUE_NO_DATA_APN = 77;
    public static final int ISSUE_NETWORK_DATA_DISCONNECT = 78;
    public static final int ISSUE_FAKE_BS = 79;
    public static final int ISSUS_ONLY_FAKE_BS = 80;
    public static final int ISSUE_DROP_CALL_WEAK_SIGNAL = 81;
    public static final int ISSUE_ANSWER_FAIL_NET = 82;
    public static final int ISSUE_POWRE_NO_SIGNAL_INTERSECTION=83;
    public static final int ISSUE_AUDIO_STREAM_MISUSE4 = 84;
    public static final int ISSUE_DISPLAY_ELECTROSTATIC_DETECTION=85;
    public static final int ISSUE_GPS_SIGNAL_LOW=86;
    public static final int ISSUE_RTC=87;
    public static final int ISSUE_RTC_UPLOAD=88;
    public static final int ISSUE_BMS_BATTERY_HEALTH=89;
    public static final int ISSUE_AUDIO_ROUTE_FAIL=90;
    public static final int ISSUE_AUDIO_LOAD_HWMODULES_FAIL=91;
    public static final int ISSUE_AUDIO_PLAYBACK_FAIL=92;
    public static final int ISSUE_AUDIO_RECORD_FAIL=93;
    public static final int ISSUE_AUDIO_VOICE_CALL_FAIL=94;
    public static final int ISSUE_AUDIO_VOIP_FAIL=95;
    public static final int ISSUE_AUDIO_SET_VOLUME_FAIL=96;
    public static final int ISSUE_AUDIO_DEVICE_CHANGED=97;
    public static final int ISSUE_AUDIO_VOLUME_CHANGED=98;
    public static final int ISSUE_AUDIO_PHONESTATE_CHANGED=99;
    public static final int ISSUE_AUDIO_FOCUS_CHANGED=100;


    // Group define for Software Item
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_START = 1;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_END = 1000;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_HEATING = 1;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_POWER_CONSUMPTION = 2;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_STABILITY = 3;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_WIFI = 4;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_BLUETOOTH = 5;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_GPS = 6;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_NFC = 7;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_PHONE = 8;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_NETWORK = 9;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_UNLOCK = 10;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_MULTIMEDIA = 11;
    public static final int ISSUE_SOFTWARE_DIAGNOSTIC_GROUP_OTHER = 12;

    public static final int MIN_ISSUE_NUM = 1;
    public static int MAX_ISSUE_NUM = 150;
    public static int VERSION_LENGTH = 64;
    public static int HEAD_LENGTH = VERSION_LENGTH*2;
    public static int ISSUE_LENGTH = 1552;
    public static int LONG_BYTES = 8;  // 一个long多少个字节
    public static int FIRSTTIME_LENGTH = 20;
    public static int TIMEARRAY_NUM = 10;
    public static int TIMEARRAY_LENGTH = 20;
    public static int ISSUEDESC_NUM = 10;
    public static int ISSUEDESC_LENGTH = 128;
    public static int RESERVE_NUM = 2;
    public static int MODEMCRASH_NUM = 16; 
    public static int OPDIAGNOSE_LENGTH = HEAD_LENGTH+ISSUE_LENGTH*MAX_ISSUE_NUM;

    public static final String OPDIAGNOSE_PATH = "/mnt/vendor/persist/OPDiagnose/opdiagnosedata";
    public static final String OPDIAGNOSE_PATH_OLD = "/persist/opdiagnose";
    public static final String TYPE_UNKNOWN="UNKNOWN";
    private static DataParser dataParser = null;
    byte[] mOpdiagnoseBytes = new byte[OPDIAGNOSE_LENGTH];
    String mCurrentVersion = "";
    String mLastVersion = "";
    public HashMap<Integer, IssueRecord> mIssueRecord = new HashMap<Integer, IssueRecord>();

    static Context mContext;
    public class IssueRecord {
        int mType;
        String mName;
        String mFirstTime;
        ArrayList<String> mTimeArray = new ArrayList<String>();
        ArrayList<String> mIssueDesc = new ArrayList<String>();
        long mIssueCount;
        long mCurrentVerCount;
        long mLastVerCount;
        int  totalValidCount;
        
        public IssueRecord(int type, String firstTime, ArrayList<String> timeArray, ArrayList<String> issueDesc,
                long totalCount, long currentCount, long lastCount) {
            mType = type;
            mName = typeToString(mType);
            mFirstTime = firstTime;
            if(timeArray != null )
                mTimeArray.addAll(timeArray);
            if(issueDesc != null )
                mIssueDesc.addAll(issueDesc);
            mIssueCount = totalCount;
            mCurrentVerCount = currentCount;
            mLastVerCount = lastCount;
            totalValidCount=calTotalValidCount();
        }
        
        public long getTotalCount(){
            return mIssueCount;
        }
        public long getCurrentVerCount(){
            return mCurrentVerCount;
        }
        public long getLastVerCount(){
            return mLastVerCount;
        }
        
        public long getTotalValidCount(){
            return totalValidCount;
        }

        public int calTotalValidCount()
        {
            if(mTimeArray==null)
            {
                return 0;
            }
            int totalValidCount=0;
            //calculate time
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            //7 days 
            Calendar validDate = Calendar.getInstance();
            validDate.setTime(curDate);
            validDate.add(Calendar.DATE, -7);
            
            Calendar timeStamp=Calendar.getInstance();
            try {
                for(int i=0;i<mTimeArray.size();i++)
                {
                    if(mTimeArray.get(i).equals(""))
                    {
                        continue;
                    }
                    timeStamp.setTime(formatter.parse(mTimeArray.get(i)));
                    if (validDate.before(timeStamp))
                    {
                        totalValidCount++;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            return totalValidCount;
        }

        public ArrayList<String> getValidTimeArray(){
            ArrayList<String> validTimeArray=new ArrayList<String>();
            for(int i=0;i<totalValidCount;i++){
                validTimeArray.add(i,mTimeArray.get(i));
            }
            return validTimeArray;
        }
        
        public ArrayList<String> getmTimeArray(){
            return mTimeArray;
        }

        public ArrayList<String> getIssueDesc(){
            return mIssueDesc;
        }

        public ArrayList<String> getValidIssueDesc(){
            ArrayList<String> validIssueDesc=new ArrayList<String>();
            for(int i=0;i<totalValidCount;i++){
                validIssueDesc.add(i,mIssueDesc.get(i));
            }
            return validIssueDesc;
        }

    }

    private DataParser(Context context) {
        mContext = context;
        parseIssueInfo();
    }

    public static DataParser getInstance(Context context) {
        if (dataParser == null) {
            dataParser = new DataParser(context);
        }
        return dataParser;
    }

    public void parseIssueInfo() {
        clearData();
        parseOpdiagnoseInfo();
    }

    void clearData() {
        mIssueRecord.clear();
    }

    void parseOpdiagnoseInfo() {
        if (readBinaryFile(OPDIAGNOSE_PATH, mOpdiagnoseBytes) ||
                readBinaryFile(OPDIAGNOSE_PATH_OLD, mOpdiagnoseBytes)) {
            byte[] bytesCurVersion = new byte[VERSION_LENGTH];
            byte[] bytesLastVersion = new byte[VERSION_LENGTH];

            for (int index = 0; index < HEAD_LENGTH; index++) {
                if (index < VERSION_LENGTH) {
                    bytesCurVersion[index] = mOpdiagnoseBytes[index];
                } else {
                    bytesLastVersion[index-VERSION_LENGTH] = mOpdiagnoseBytes[index];
                }
            }
            mCurrentVersion = new String(bytesCurVersion);
            mLastVersion = new String(bytesLastVersion);
            int start = HEAD_LENGTH;

            byte[] longBytes = new byte[LONG_BYTES];
            byte[] bytesFirstTime = new byte[TIMEARRAY_LENGTH];
            byte[] bytesTimes = new byte[TIMEARRAY_LENGTH];
            byte[] bytesIssueDesc = new byte[ISSUEDESC_LENGTH];
            for (int type = 1; type < MAX_ISSUE_NUM; type++) {
                if (TYPE_UNKNOWN.equals(typeToString(type)) || !isValidFunction(type)) {
                    continue;
                }
                start = HEAD_LENGTH+(type-1)*ISSUE_LENGTH + 4;//4位是type

                System.arraycopy(mOpdiagnoseBytes, start, bytesFirstTime, 0, FIRSTTIME_LENGTH);
                String firstTime = new String(bytesFirstTime).replaceAll("[\u0000]", "");
                start += FIRSTTIME_LENGTH;

                ArrayList<String> timeArray = new ArrayList<String>();
                for (int i = 0; i < TIMEARRAY_NUM; i++) {
                    System.arraycopy(mOpdiagnoseBytes, start, bytesTimes, 0, TIMEARRAY_LENGTH);
                    String timeStr = new String(bytesTimes).replaceAll("[\u0000]", "");
                    if (timeStr != null) {
                        timeArray.add(timeStr);
                    }
                    start += TIMEARRAY_LENGTH;
                }
                ArrayList<String> issueDescArray = new ArrayList<String>();
                for (int i = 0; i < ISSUEDESC_NUM; i++) {
                    System.arraycopy(mOpdiagnoseBytes, start, bytesIssueDesc, 0, ISSUEDESC_LENGTH);
                    String descStr = new String(bytesIssueDesc).replaceAll("[\u0000]", "");
                    if (descStr != null) {
                        issueDescArray.add(descStr);
                    }
                    start += ISSUEDESC_LENGTH;
                }
                //issue总数
                System.arraycopy(mOpdiagnoseBytes, start, longBytes, 0, LONG_BYTES);
                long totalCount = bytesToLong(longBytes);
                start += LONG_BYTES;
                //当前版本

                System.arraycopy(mOpdiagnoseBytes, start, longBytes, 0, LONG_BYTES);
                long currentCount = bytesToLong(longBytes);
                start += LONG_BYTES;
                //上次版本
                System.arraycopy(mOpdiagnoseBytes, start, longBytes, 0, LONG_BYTES);
                long lastCount = bytesToLong(longBytes);
                start += LONG_BYTES;

                for (int i = 0; i < RESERVE_NUM; i++) {
                    start += LONG_BYTES;
                }

                System.arraycopy(mOpdiagnoseBytes, start, longBytes, 0, LONG_BYTES);
                start += LONG_BYTES;

                IssueRecord issueRecord = new IssueRecord(type, firstTime, timeArray, issueDescArray,
                        totalCount, currentCount, lastCount);
                mIssueRecord.put(type, issueRecord);
            }
        }
    }

    void refreshCountIfNeeded(String path, int type) {

        IssueRecord issueRecord = mIssueRecord.get(type);
        if (issueRecord == null) return;
        RandomAccessFile issueFile = openFile(path);
        if (issueFile == null) {
            return;
        }
        String value = readLine(issueFile);
        closeFile(issueFile);
        long count = Integer.parseInt(value) - issueRecord.mIssueCount;
        if (count > 0) {
            issueRecord.mIssueCount += count;
            issueRecord.mCurrentVerCount += count;
        }
    }

    static String typeToString(int value) {
        switch (value) {
            case ISSUE_TOTAL_RESTART:// 系统自行重启

                return mContext.getResources().getString(R.string.ISSUE_TOTAL_RESTART);
            case ISSUE_CRASH_SYSTEM_SERVER:// Systemserver进程crash

                return mContext.getResources().getString(R.string.ISSUE_CRASH_SYSTEM_SERVER);
            case ISSUE_CRASH_MODEM:// Modem进程crash

                return mContext.getResources().getString(R.string.ISSUE_CRASH_MODEM);
            case ISSUE_BLOCK_SYSTEM_SERVER:// SystemSvr进程block

                return mContext.getResources().getString(R.string.ISSUE_BLOCK_SYSTEM_SERVER);
            case ISSUE_CURRENT_STANDBY:// 耗电归因-待机

                return mContext.getResources().getString(R.string.ISSUE_CURRENT_STANDBY);
            case ISSUE_APK_INSTALL_FAIL:// APP安装异常

                return mContext.getResources().getString(R.string.ISSUE_APK_INSTALL_FAIL);
            case ISSUE_OTA_FAIL:// OTA升级失败

                return mContext.getResources().getString(R.string.ISSUE_OTA_FAIL);
            case ISSUE_RESTART_UNKNOWN_REASON:// 自行重启，但无法判断原因

                return mContext.getResources().getString(R.string.ISSUE_RESTART_UNKNOWN_REASON);
            case ISSUE_SUBSYSTEM_ERROR:// 子系统异常

                return mContext.getResources().getString(R.string.ISSUE_SUBSYSTEM_ERROR);
            case ISSUE_NETWORK_DISCONNECT:
                return mContext.getResources().getString(R.string.ISSUE_NETWORK_DISCONNECT);
            case ISSUE_NO_SIGNAL:
                return mContext.getResources().getString(R.string.ISSUE_NO_SIGNAL);
            case ISSUE_POWER_MUSIC:
                return mContext.getResources().getString(R.string.ISSUE_POWER_MUSIC);
            case ISSUE_POWER_DOWNLOAD:
                return mContext.getResources().getString(R.string.ISSUE_POWER_DOWNLOAD);
            case ISSUE_POWER_WIFI_WAKEUP:// 耗电异常-WIFI唤醒

                return mContext.getResources().getString(R.string.ISSUE_POWER_WIFI_WAKEUP);
            case ISSUE_POWER_MODEM_WAKEUP:// 耗电异常-Modem唤醒

                return mContext.getResources().getString(R.string.ISSUE_POWER_MODEM_WAKEUP);
            case ISSUE_POWER_ALARM_WAKEUP:
                return mContext.getResources().getString(R.string.ISSUE_POWER_ALARM_WAKEUP);
            case ISSUE_POWER_HW_SUBSYSTEM:
                return mContext.getResources().getString(R.string.ISSUE_POWER_HW_SUBSYSTEM);
            case ISSUE_POWER_OTHER:
                return mContext.getResources().getString(R.string.ISSUE_POWER_OTHER);
            case ISSUE_HEAT_PLAY_WHEN_DASH:// 边播放边Dash机身发烫

                return mContext.getResources().getString(R.string.ISSUE_HEAT_PLAY_WHEN_DASH);
            case ISSUE_HEAT_PLAY_WHEN_CHARGE:// 边播放边充电，机身发烫

                return mContext.getResources().getString(R.string.ISSUE_HEAT_PLAY_WHEN_CHARGE);
            case ISSUE_HEAT_CPU_LOAD:// CPU超负荷发烫

                return mContext.getResources().getString(R.string.ISSUE_HEAT_CPU_LOAD);
            case ISSUE_HEAT_UNKNOWN_REASON:// 手机发烫，但无法判断原因

                return mContext.getResources().getString(R.string.ISSUE_HEAT_UNKNOWN_REASON);
            case ISSUE_HEAT_CAMERA_WHEN_CHARGE:// 充电时使用相机业务发热

                return mContext.getResources().getString(R.string.ISSUE_HEAT_CAMERA_WHEN_CHARGE);
            case ISSUE_HEAT_CAMERA:// 相机发热

                return mContext.getResources().getString(R.string.ISSUE_HEAT_CAMERA);
            case ISSUE_LOSE_SIMCARD:// 失卡
                return mContext.getResources().getString(R.string.ISSUE_LOSE_SIMCARD);
            case ISSUE_LAG:// 系统操作卡顿
                return mContext.getResources().getString(R.string.ISSUE_LAG);
            case ISSUE_CRASH_APP:// 应用闪退
                return mContext.getResources().getString(R.string.ISSUE_CRASH_APP);
            case ISSUE_ROOT:// 手机root
                return mContext.getResources().getString(R.string.ISSUE_ROOT);
            case ISSUE_LAG_SOUND://声音卡顿
                return mContext.getResources().getString(R.string.ISSUE_LAG_SOUND);
            case ISSUE_RECORD_VIDEO:// 录像失败
                return mContext.getResources().getString(R.string.ISSUE_RECORD_VIDEO);
            case ISSUE_RECORD_AUDIO:// 录音失败
                return mContext.getResources().getString(R.string.ISSUE_RECORD_AUDIO);
            case ISSUE_REGISTER_SOUND:// 入网及入网卡
                return mContext.getResources().getString(R.string.ISSUE_REGISTER_SOUND);
            case ISSUE_DASH_FAIL:// DASH失败
                return mContext.getResources().getString(R.string.ISSUE_DASH_FAIL);
            case ISSUE_WIFI_CONN_FAIL:    // WiFi连接失败
                return mContext.getResources().getString(R.string.ISSUE_WIFI_CONN_FAIL);
            case ISSUE_WIFI_OPEN_FAIL:    // WiFi打开失败
                return mContext.getResources().getString(R.string.ISSUE_WIFI_OPEN_FAIL);
            case ISSUE_WIFI_DISCONNECT:    // WiFi断开
                return mContext.getResources().getString(R.string.ISSUE_WIFI_DISCONNECT);
            case ISSUE_WIFI_SUSPEND_FAILED:    // WiFi 息屏失败
                return mContext.getResources().getString(R.string.ISSUE_WIFI_SUSPEND_FAILED);
            case ISSUE_GPS_LOCATION_FAILED:    // GPS  定位Location failure
                return mContext.getResources().getString(R.string.ISSUE_GPS_LOCATION_FAILED);
            case ISSUE_NFC_ESE_LOCKED:          // NFC 嵌入式安全芯片异常
                return mContext.getResources().getString(R.string.ISSUE_NFC_ESE_LOCKED);
            case ISSUE_NFC_POWER_CONSUMPTION:          // NFC 耗电
                return mContext.getResources().getString(R.string.ISSUE_NFC_POWER_CONSUMPTION);
            case ISSUE_BT_PAIR_FAILED:          // 蓝牙配对
                return mContext.getResources().getString(R.string.ISSUE_BT_PAIR_FAILED);
            case ISSUE_WIFI_OPEN_CLOSE_FAIL:       // wifi开关失败
                return mContext.getResources().getString(R.string.ISSUE_WIFI_OPEN_CLOSE_FAIL);
            case ISSUE_AUDIOTRACK_CREATE_FAIL:     // audiotrack 创建失败
                return mContext.getResources().getString(R.string.ISSUE_AUDIOTRACK_CREATE_FAIL);
            case ISSUE_RECORD_INPUT_BE_OPENED:
                return mContext.getResources().getString(R.string.ISSUE_RECORD_INPUT_BE_OPENED);
            case ISSUE_DISPLAY_ELECTROSTATIC_DETECTION:      // ISSUE_ELECTROSTATIC_DETECTION
                return mContext.getResources().getString(R.string.ISSUE_DISPLAY_ELECTROSTATIC_DETECTION);
            case ISSUE_GPS_SIGNAL_LOW:  //GPS 信号差
                return mContext.getResources().getString(R.string.ISSUE_GPS_SIGNAL_LOW);

            case ISSUE_KERNEL_PANIC:
                return mContext.getResources().getString(R.string.ISSUE_KERNEL_PANIC);
            case ISSUE_FP_DIE:
                return mContext.getResources().getString(R.string.ISSUE_FP_DIE);
            case ISSUE_FP_RESET_BYHM:
                return mContext.getResources().getString(R.string.ISSUE_FP_RESET_BYHM);
            case ISSUE_FP_HW_ERROR:
                return mContext.getResources().getString(R.string.ISSUE_FP_HW_ERROR);
            case ISSUE_AUDIO_ADSP_FAIL:
                return mContext.getResources().getString(R.string.ISSUE_AUDIO_ADSP_FAIL);
            case ISSUE_AUDIO_STREAM_MISUSE:
                return mContext.getResources().getString(R.string.ISSUE_AUDIO_STREAM_MISUSE);
            case ISSUE_AUDIO_STREAM_MISUSE2:
                return mContext.getResources().getString(R.string.ISSUE_AUDIO_STREAM_MISUSE2);
            case ISSUE_AUDIO_STREAM_MISUSE3:
                return mContext.getResources().getString(R.string.ISSUE_AUDIO_STREAM_MISUSE3);
            case ISSUE_AUDIO_STREAM_MISUSE4:
                return mContext.getResources().getString(R.string.ISSUE_AUDIO_STREAM_MISUSE4);
            case ISSUE_POWER_NETWORK_WAKEUP:   // 耗电异常-Network 唤醒
                return mContext.getResources().getString(R.string.ISSUE_POWER_NETWORK_WAKEUP);
            case ISSUE_POWER_NO_SIGNAL:  // 耗电异常-Out Of Service
                return mContext.getResources().getString(R.string.ISSUE_POWER_NO_SIGNAL);
            case ISSUE_POWER_TELECOM_SHORT_MESSAGE:// 短信异常
                return mContext.getResources().getString(R.string.ISSUE_POWER_TELECOM_SHORT_MESSAGE);
            case ISSUE_WIFI_SYMBOL_ERROR:            // Wifi 信号异常
                return mContext.getResources().getString(R.string.ISSUE_WIFI_SYMBOL_ERROR);
            case ISSUE_BATTER_ERROR:
                return mContext.getResources().getString(R.string.ISSUE_BATTER_ERROR);
            case ISSUE_CHARGE_CYCLE:
                return mContext.getResources().getString(R.string.ISSUE_CHARGE_CYCLE);
            case ISSUE_CHARGE_STOP:
                return mContext.getResources().getString(R.string.ISSUE_CHARGE_STOP);
            case ISSUE_CHARGE_CURRENT_LOW:
                return mContext.getResources().getString(R.string.ISSUE_CHARGE_CURRENT_LOW);
            case ISSUE_CHARGE_ABNORMAL_STOP:
                return mContext.getResources().getString(R.string.ISSUE_CHARGE_ABNORMAL_STOP);
            case ISSUE_DASH_CHARGE_ERROR:
                return mContext.getResources().getString(R.string.ISSUE_DASH_CHARGE_ERROR);
            case ISSUE_CHARGER_INSERT:
                return mContext.getResources().getString(R.string.ISSUE_CHARGER_INSERT);
            case ISSUE_CHARGER_REMOVE:
                return mContext.getResources().getString(R.string.ISSUE_CHARGER_REMOVE);
            //网络类
            case ISSUE_DROP_CALL_MO:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MO);
            case ISSUE_DROP_CALL_MT_CSFB:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_CSFB);
            case ISSUE_DROP_CALL_MT_NW_REJECT:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_NW_REJECT);
            case ISSUE_DROP_CALL_MT_RRC:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_RRC);
            case ISSUE_DROP_CALL_MT_RACH:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_RACH);
            case ISSUE_DROP_CALL_MT_RLF:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_RLF);
            case ISSUE_DROP_CALL_MT_PAGING:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_PAGING);
            case ISSUE_DROP_CALL_MT_DISCONNECT:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MT_DISCONNECT);
            case ISSUE_CANNOT_USE_4G_NETWORK:
                return mContext.getResources().getString(R.string.ISSUE_CANNOT_USE_4G_NETWORK);
            case ISSUE_NO_SERVICE_DENIED:
                return mContext.getResources().getString(R.string.ISSUE_NO_SERVICE_DENIED);
            case ISSUE_NO_SERVICE_ERR_LOGIN_FAILED:
                return mContext.getResources().getString(R.string.ISSUE_NO_SERVICE_ERR_LOGIN_FAILED);
            case ISSUE_CANNOT_USE_4G_SIM:
                return mContext.getResources().getString(R.string.ISSUE_CANNOT_USE_4G_SIM);
            case ISSUE_NO_DATA_APN:
                return mContext.getResources().getString(R.string.ISSUE_NO_DATA_APN);
            case ISSUE_NETWORK_DATA_DISCONNECT:
                return mContext.getResources().getString(R.string.ISSUE_NETWORK_DATA_DISCONNECT);
            case ISSUE_FAKE_BS:
                return mContext.getResources().getString(R.string.ISSUE_FAKE_BS);
	    case ISSUS_ONLY_FAKE_BS:
                return mContext.getResources().getString(R.string.ISSUS_ONLY_FAKE_BS);
	    case ISSUE_DROP_CALL_WEAK_SIGNAL:
                return mContext.getResources().getString(R.string.ISSUE_DROP_CALL_WEAK_SIGNAL);
	    case ISSUE_ANSWER_FAIL_NET:
                return mContext.getResources().getString(R.string.ISSUE_ANSWER_FAIL_NET);
	    case ISSUE_POWRE_NO_SIGNAL_INTERSECTION:
                return mContext.getResources().getString(R.string.ISSUE_POWRE_NO_SIGNAL_INTERSECTION);
        case ISSUE_RTC:
                return mContext.getResources().getString(R.string.ISSUE_RTC);
        case ISSUE_RTC_UPLOAD:
                return mContext.getResources().getString(R.string.ISSUE_RTC_UPLOAD);
        case ISSUE_BMS_BATTERY_HEALTH:
                return mContext.getResources().getString(R.string.ISSUE_BMS_BATTERY_HEALTH);
        //audio
        case ISSUE_AUDIO_ROUTE_FAIL:
            return mContext.getResources().getString(R.string.ISSUE_AUDIO_ROUTE_FAIL);
        case ISSUE_AUDIO_LOAD_HWMODULES_FAIL:
            return mContext.getResources().getString(R.string.ISSUE_AUDIO_LOAD_HWMODULES_FAIL);
        case ISSUE_AUDIO_PLAYBACK_FAIL:
            return mContext.getResources().getString(R.string.ISSUE_AUDIO_PLAYBACK_FAIL);
        case ISSUE_AUDIO_RECORD_FAIL:
            return mContext.getResources().getString(R.string.ISSUE_AUDIO_RECORD_FAIL);
        case ISSUE_AUDIO_VOICE_CALL_FAIL:
            return mContext.getResources().getString(R.string.ISSUE_AUDIO_VOICE_CALL_FAIL);
        case ISSUE_AUDIO_VOIP_FAIL:
               return mContext.getResources().getString(R.string.ISSUE_AUDIO_VOIP_FAIL);
        case ISSUE_AUDIO_SET_VOLUME_FAIL:
               return mContext.getResources().getString(R.string.ISSUE_AUDIO_SET_VOLUME_FAIL);
        case ISSUE_AUDIO_DEVICE_CHANGED:
               return mContext.getResources().getString(R.string.ISSUE_AUDIO_DEVICE_CHANGED);
        case ISSUE_AUDIO_VOLUME_CHANGED:
               return mContext.getResources().getString(R.string.ISSUE_AUDIO_VOLUME_CHANGED);
        case ISSUE_AUDIO_PHONESTATE_CHANGED:
               return mContext.getResources().getString(R.string.ISSUE_AUDIO_PHONESTATE_CHANGED);
        case ISSUE_AUDIO_FOCUS_CHANGED:
               return mContext.getResources().getString(R.string.ISSUE_AUDIO_FOCUS_CHANGED0);
            default:
                break;
        }
        return TYPE_UNKNOWN;
    }

    @SuppressLint("NewApi")
    public String toTimeStr(long timeStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(timeStamp / (1000 * 1000));
    }

    boolean readBinaryFile(String filepath, byte[] fileContent) {
        RandomAccessFile issueFile = openFile(filepath);
        if (issueFile == null) {
            return false;
        }
        readBytes(issueFile, fileContent);
        closeFile(issueFile);
        return true;
    }

    String readTextFile(String filepath) {
        String strLine = "";
        RandomAccessFile issueFile = openFile(filepath);
        if (issueFile != null) {
            strLine = readLine(issueFile);
        }
        closeFile(issueFile);
        return strLine;
    }

    RandomAccessFile openFile(String filepath) {
        RandomAccessFile issueFile = null;
        try {
            issueFile = new RandomAccessFile(filepath, "r");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "IllegalArgumentException" + e.getMessage());
            return null;
        }
        return issueFile;
    }

    void readBytes(RandomAccessFile issueFile, byte[] fileContent) {
        if (issueFile != null) {
            try {
                issueFile.read(fileContent);
            } catch (IOException e) {
                Log.d(TAG, "IOException" + e.getMessage());
            }
        }
    }

    String readLine(RandomAccessFile issueFile) {
        if (issueFile != null) {
            try {
                return issueFile.readLine();
            } catch (IOException e) {
                Log.d(TAG, "IOException" + e.getMessage());
                return null;
            }
        }
        return null;
    }

    void closeFile(RandomAccessFile issueFile) {
        if (issueFile != null) {
            try {
                issueFile.close();
            } catch (IOException e) {
                Log.d(TAG, "IOException while close : " + e.getMessage());
            }
        }
    }
    long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = LONG_BYTES; i > 0; i--) {
            value <<= LONG_BYTES;
            value |= (bytes[i - 1] & 0xFF);
        }
        return value;
    }

    long bytesTo128(byte[] bytes) {
        long value = 0;
        for (int i = ISSUEDESC_LENGTH; i > 0; i--) {
            value <<= ISSUEDESC_LENGTH;
            value |= (bytes[i - 1] & 0xFF);
        }
        return value;
    }

    long bytesToTwenty(byte[] bytes) {
        long value = 0;
        for (int i = TIMEARRAY_LENGTH; i > 0; i--) {
            value <<= TIMEARRAY_LENGTH;
            value |= (bytes[i - 1] & 0xFF);
        }
        return value;
    }


    boolean isHeatIssue(int type) {
        if (type >= DataParser.ISSUE_HEAT_PLAY_WHEN_DASH
                && type <= DataParser.ISSUE_HEAT_CAMERA) {
            return true;
        }
        return false;
    }

    boolean isPowerIssue(int type) {
        if (type >= DataParser.ISSUE_POWER_MUSIC
                && type <= DataParser.ISSUE_POWER_OTHER) {
            return true;
        } else if (type == DataParser.ISSUE_CURRENT_STANDBY) {
            return true;
        }
        return false;
    }

    boolean isValidFunction(int type) {

        if (type == ISSUE_RESTART_UNKNOWN_REASON
                || type == ISSUE_BLOCK_SYSTEM_SERVER
                || type == ISSUE_CRASH_SYSTEM_SERVER
                || type == ISSUE_CRASH_MODEM
                || type == ISSUE_SUBSYSTEM_ERROR

                || type == ISSUE_NETWORK_DISCONNECT
                || type == ISSUE_NO_SIGNAL

                || type == ISSUE_POWER_MUSIC
                || type == ISSUE_POWER_DOWNLOAD
                || type == ISSUE_POWER_WIFI_WAKEUP
                || type == ISSUE_POWER_MODEM_WAKEUP
                || type == ISSUE_POWER_ALARM_WAKEUP
                || type == ISSUE_POWER_HW_SUBSYSTEM
                || type == ISSUE_POWER_OTHER
                || type == ISSUE_POWER_NO_SIGNAL

                || type == ISSUE_KERNEL_PANIC
                || type == ISSUE_HEAT_PLAY_WHEN_DASH
                || type == ISSUE_HEAT_PLAY_WHEN_CHARGE
                || type == ISSUE_HEAT_CPU_LOAD
                || type == ISSUE_HEAT_UNKNOWN_REASON
                || type == ISSUE_HEAT_CAMERA_WHEN_CHARGE
                || type == ISSUE_HEAT_CAMERA

                || type == ISSUE_LOSE_SIMCARD
                || type == ISSUE_LAG
                || type == ISSUE_CRASH_APP
                || type == ISSUE_ROOT
                || type == ISSUE_OTA_FAIL
                || type == ISSUE_APK_INSTALL_FAIL
                || type == ISSUE_WIFI_CONN_FAIL
                || type == ISSUE_BT_PAIR_FAILED
                || type == ISSUE_WIFI_DISCONNECT
                || type == ISSUE_FP_DIE
                || type == ISSUE_FP_HW_ERROR
                || type==ISSUE_DROP_CALL_MO
                || type==ISSUE_CANNOT_USE_4G_NETWORK
                || type == ISSUE_ANSWER_FAIL_NET
        )
        {
            return true;
        } else {
            return false;
        }
    }
}
