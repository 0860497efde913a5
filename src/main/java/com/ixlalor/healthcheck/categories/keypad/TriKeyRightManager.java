/*
 * Tracks the position of a three-position hardware key by reading kernel extcon sysfs files and
 * listening for kernel uevents, and reports it as a TriKeyRightMode. The inner observer finds the
 * key's extcon node once, at construction. It then reads the cable.0 to cable.2 state files to
 * learn which position is active and passes that number through updateLocked to a Handler. The
 * Handler stores the mode in mMode and calls the registered callback. The mLock monitor guards
 * state reads and forwarding, while Ueventcount keeps init from registering for uevents again
 * until stop has been called.
 */
package com.ixlalor.healthcheck.categories.keypad;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UEventObserver;
import android.util.Slog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final public class TriKeyRightManager {

    /**
     * Counts managers constructed in the process; it is only written to the init log.
     */
    private static int count = 0;
    public enum TriKeyRightMode {
        MODE_UNKNOWN,
        MODE_MUTE,
        MODE_DO_NOT_DISTURB,
        MODE_NORMAL,
        MODE_MAX_NUM;

        /**
         * Maps the raw position number from the state files to a mode. The numbers do not follow
         * declaration order: 1 gives MODE_NORMAL even though MODE_MUTE has ordinal 1. 0, negatives
         * and anything above 3 give MODE_UNKNOWN, and MODE_MAX_NUM is never returned.
         */
        public static TriKeyRightMode getTriKeyRightMode(int iTriKeyRightMode){
            TriKeyRightMode eTriKeyRightMode = MODE_UNKNOWN;
            switch (iTriKeyRightMode){
                case 0:
                    eTriKeyRightMode = MODE_UNKNOWN;
                    break;
                case 1:
                    eTriKeyRightMode = MODE_NORMAL;
                    break;
                case 2:
                    eTriKeyRightMode = MODE_DO_NOT_DISTURB;
                    break;
                case 3:
                    eTriKeyRightMode = MODE_MUTE;
                    break;
                default:
                    eTriKeyRightMode = MODE_UNKNOWN;
                    break;
            }
            return eTriKeyRightMode;
        }
    }

    final private static boolean LOG = true;
    private static final String TAG = "TriKeyRightManager";
    /**
     * Sysfs roots for extcon devices; getPathHead uses the extcon root when it exists and
     * otherwise falls back to the switch root.
     */
    private static final String PATH_HEAD_EXTON = "/sys/class/extcon";
    private static final String PATH_HEAD_SWITCH = "/sys/class/switch";

    private static final int BIT_MUTE = 1;
    private static final int BIT_DO_NOT_DISTURB = 2;
    private static final int BIT_NORMAL = 4;
    /**
     * Device name compared with each extcon<i>/name file and with the NAME or SWITCH_NAME field of
     * incoming uevents.
     */
    private static final String NAME_TRI_KEY = "soc:tri_state_key";
    /**
     * Held while init reads and posts the initial state and while onUEvent forwards a new state,
     * so the two never interleave their updates.
     */
    private final Object mLock = new Object();
    /**
     * Per-instance registration counter. init registers for uevents only while this is zero or
     * less, then raises it; stop lowers it. A second init or start without a stop re-reads the
     * state but does not register again.
     */
    private int Ueventcount = 0;

    private TriKeySwitchObserver mObserver;
    private int mHeadsetState;
    /**
     * Last mode delivered by the handler. It stays MODE_UNKNOWN until the first message is
     * handled, which is never during the constructor because delivery goes through the message
     * queue.
     */
    private TriKeyRightMode mMode = TriKeyRightMode.MODE_UNKNOWN;
    private TriKeyRightSwitchChangedCallback mTriKeyRightSwitchChangedCallback;
    private static final int MSG_NEW_SWITCHTYPE = 1;
    public interface TriKeyRightSwitchChangedCallback{
        void onTriKeyRightSwitchChanged(TriKeyRightMode newMode);
    };

    /**
     * The callback runs on the handler's looper thread, and a null value just stops notifications.
     * Setting it right after construction still receives the initial position, because that update
     * waits in the queue.
     */
    public void setTriKeyRightSwitchChangedCallback(TriKeyRightSwitchChangedCallback triKeyRightSwitchChangedCallback){
        mTriKeyRightSwitchChangedCallback = triKeyRightSwitchChangedCallback;
    }

    public TriKeyRightMode getSwitchType(){
        return mMode;
    }

    /**
     * Constructing the manager already reads the current position and registers for uevents.
     * mHandler is a field initializer and so exists before this body runs, which lets init post to
     * it.
     */
    public TriKeyRightManager(){
        mObserver = new TriKeySwitchObserver();
        mObserver.init();
        count++;
    }

    /**
     * The context is not used; this behaves like the no-argument constructor.
     */
    public TriKeyRightManager(Context context){
        mObserver = new TriKeySwitchObserver();
        mObserver.init();
        count++;
    }

    /**
     * Re-reads the key position and posts it; it registers for uevents again only after Stop has
     * brought Ueventcount back to zero or below.
     */
    public void start(){
        mObserver.init();
    }

    public void Stop(){
        mObserver.stop();
    }

    /**
     * Bound to the looper of the thread that creates the manager, so mode updates and callbacks
     * run on that thread; arg1 of each message carries the position number from the observer.
     */
    final private Handler mHandler = new Handler(Looper.myLooper(), null, true) {
        @Override
        public void handleMessage(Message msg) {

            Slog.v(TAG, "Message.what=" + msg.what + " msg.arg1=" + msg.arg1 + " msg.arg2=" + msg.arg2);

            switch (msg.what) {
                case MSG_NEW_SWITCHTYPE:
                    mMode = TriKeyRightMode.getTriKeyRightMode(msg.arg1);
                    if(mTriKeyRightSwitchChangedCallback != null){
                        mTriKeyRightSwitchChangedCallback.onTriKeyRightSwitchChanged(mMode);
                    }
            }
        }
    };

    private void updateLocked(String newName, int newState) {
        Slog.v(TAG, "newName=" + newName + " newState=" + newState);
        // Packs the position number into arg1 and the device name into obj; only arg1 is read when
        // the message is handled.
        Message msg = mHandler.obtainMessage(MSG_NEW_SWITCHTYPE, newState, 0, newName);
        mHandler.sendMessage(msg);
    }


    /**
     * The watched list holds one entry when the tri-state key node was found and is empty
     * otherwise; when it is empty, no state is read and no device path is registered.
     */
    class TriKeySwitchObserver extends UEventObserver {
        private final List<UEventInfo> mUEventInfo;

        public TriKeySwitchObserver(){
            mUEventInfo = makeObservedUEventList();
        }

        void init() {
            synchronized (mLock) {
                Slog.v(TAG, "init()  count = " + count + "  Ueventcount = " + Ueventcount);

                char[] buffer = new char[1024];

                for (int i = 0; i < mUEventInfo.size(); i++) {
                    UEventInfo uei = mUEventInfo.get(i);
                    try {
                        int state = -1;
                        int curState = -1;
                        int j = 0;
                        // Checks cable.0, cable.1 and cable.2 in order and stops at the first
                        // whose state file reads 0, giving position j + 1. For example, cable.0
                        // reading 1 and cable.1 reading 0 yields 2, which maps to
                        // MODE_DO_NOT_DISTURB. If none reads 0, state stays -1 and nothing is
                        // posted.
                        for (; j < 3; j++) {
                            FileReader file = new FileReader(uei.getSwitchStatePath() + "cable." + j + "/state");
                            int len = file.read(buffer, 0, 1024);
                            file.close();
                            curState = Integer.valueOf((new String(buffer, 0, len).trim()));

                            if (curState == 0) {
                                state = j + 1;
                                break;
                            }
                        }
                        Slog.v(TAG, "path:" + uei.getSwitchStatePath() + "cable." + j + "/state" + "\nstate:" + state);
                        if (state > 0) {
                            updateStateLocked(uei.getDevPath(), uei.getDevName(), state);
                        }
                    } catch (FileNotFoundException e) {
                        Slog.w(TAG, uei.getSwitchStatePath() + " not found while attempting to determine initial switch state");
                    }catch (Exception e) {
                        Slog.e(TAG, "", e);
                    }
                }
            }
            // Registration happens outside mLock and only once per stop cycle; each entry
            // registers with the match string DEVPATH=<its device path>.
            if(Ueventcount <= 0) {
                for (int i = 0; i < mUEventInfo.size(); i++) {
                    UEventInfo uei = mUEventInfo.get(i);
                    startObserving("DEVPATH="+uei.getDevPath());
                }
                Ueventcount++;
            }else{
                return;
            }
        }

        //stop当前观察者
        void stop() {
            Slog.v(TAG, "stop()  Ueventcount = " + Ueventcount);
            // Calls stopObserving once per list entry, then lowers Ueventcount so that a later
            // init registers again.
            for (int i = 0; i < mUEventInfo.size(); i++) {
                UEventInfo uei = mUEventInfo.get(i);
                stopObserving();
            }
            Ueventcount--;
        }

        /**
         * Creating the UEventInfo resolves the extcon index, and the entry is kept only if its
         * state directory exists.
         */
        private List<UEventInfo> makeObservedUEventList() {
            // Observe tri state key.
            List<UEventInfo> retVal = new ArrayList<UEventInfo>();
            UEventInfo uei = new UEventInfo(NAME_TRI_KEY, BIT_MUTE, BIT_DO_NOT_DISTURB, BIT_NORMAL);
            if (uei.checkSwitchExists()) {
                retVal.add(uei);
            } else {
                Slog.w(TAG, "This kernel does not have tri-state-key support");
            }
            return retVal;
        }

        @Override
        public void onUEvent(UEventObserver.UEvent event) {

            Slog.v(TAG, "TriKeySwitch UEVENT: " + event.toString());

            // This DEVPATH is later compared with each entry's getDevPath to decide whether the
            // new state is forwarded.
            String devPath = event.get("DEVPATH");
            String name = event.get("NAME");
            int state = 0;

            // Falls back to SWITCH_NAME when the event has no NAME; events for any other device
            // name are ignored.
            if (name == null) {
                name = event.get("SWITCH_NAME");
            }

            if (!NAME_TRI_KEY.equals(name)) {
                return;
            }

            // The position is not taken from the event's own fields; the cable state files are
            // read again as in init. The difference is that when no cable reads 0, state stays 0
            // and MODE_UNKNOWN is posted.
            for (int i = 0; i < mUEventInfo.size(); i++) {
                UEventInfo uei = mUEventInfo.get(i);

                try {
                    int curState = -1;
                    int j = 0;

                    for (; j < 3; j++) {
                        char[] buffer = new char[1024];
                        FileReader file = new FileReader(uei.getSwitchStatePath() + "cable." + j + "/state");
                        int len = file.read(buffer, 0, 1024);
                        file.close();
                        curState = Integer.valueOf((new String(buffer, 0, len).trim()));
                        if (curState == 0) {
                            state = j + 1;
                            break;
                        }
                    }
                    Slog.v(TAG, "path:" + uei.getSwitchStatePath() + "cable." + j + "/state" + "\nstate:" + state);
                } catch (FileNotFoundException e) {
                    Slog.w(TAG, uei.getSwitchStatePath() + " not found while attempting to determine initial switch state");
                }  catch (Exception e) {
                    Slog.e(TAG, "", e);
                }
            }
            // Forwarding takes mLock, the same monitor init holds while posting the initial state.
            synchronized (mLock) {
                updateStateLocked(devPath, name, state);
            }
        }

        /**
         * Posts the state only for the first entry whose device path equals devPath, so an event
         * with the right name but another path is dropped.
         */
        private void updateStateLocked(String devPath, String name, int state) {
            for (int i = 0; i < mUEventInfo.size(); i++) {
                UEventInfo uei = mUEventInfo.get(i);

                Slog.w(TAG, "uei.getDevPath=" + uei.getDevPath());
                Slog.w(TAG, "uevent.getDevPath=" + devPath);
                if (devPath.equals(uei.getDevPath())) {
                    updateLocked(name, state);
                    return;
                }
            }
        }

        private final class UEventInfo {
            private final String mDevName;

            private final int mState1Bits;
            private final int mState2Bits;
            private final int mStateNbits;
            /**
             * Stays -1 when no extcon<i>/name file holds the device name.
             */
            private int mDevIndex = -1;
            private int mCableIndex;

            public UEventInfo(String devName, int state1Bits, int state2Bits, int stateNbits) {
                mDevName = devName;
                mState1Bits = state1Bits;
                mState2Bits = state2Bits;
                mStateNbits = stateNbits;

                if (mDevName.equals(NAME_TRI_KEY)){
                    // API levels above O scan a fixed range of indices under the path head; older
                    // releases scan /sys/class/switch upward with no fixed limit.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                        getDevIndexAfterO();
                    }else {
                        getDevIndexBeforeP();
                    }
                }

            }

            /**
             * If no name matches, mDevIndex stays -1, so the paths name no node and
             * checkSwitchExists fails.
             */
            private void getDevIndexBeforeP() {

                // Walks extcon0, extcon1 and so on until a name file matches or a name file is
                // missing, so the scan ends at the first gap in the numbering; any other read
                // error also ends it.
                String devName;
                int i = 0;

                char[] buffer = new char[1024];

                while (true) {
                    String devPath = String.format(Locale.US, "/sys/class/switch/extcon%d/name", i);
                    try {
                        FileReader file = new FileReader(devPath);
                        int len = file.read(buffer, 0, 1024);
                        file.close();
                        devName = new String(buffer, 0, len).trim();
                        if (!devName.equals(mDevName)) {
                            i++;
                        } else {
                            mDevIndex = i;
                            break;
                        }

                    } catch (FileNotFoundException e) {
                        break;
                    } catch (Exception e) {
                        Slog.e(TAG, "", e);
                        break;
                    }
                }
            }

            private void getDevIndexAfterO() {
                char[] buffer = new char[1024];
                String path_head = getPathHead();

                // Checks only indices 0 to 5; a key registered as extcon2, for example, gives
                // mDevIndex 2. Unlike the older scan, a missing node is logged and skipped rather
                // than ending the search.
                for (int i = 0; i < 6; i++){
                    String devName;
                    String devPath = String.format(Locale.US, path_head + "/extcon%d/name", i);
                    int len = 0;
                    try{
                        FileReader file = new FileReader(devPath);
                        len = file.read(buffer, 0, 1024);
                        file.close();
                    }catch (FileNotFoundException e) {
                        Slog.e(TAG, "", e);
                    } catch (Exception e) {
                        Slog.e(TAG, "", e);
                    }
                    // A failed read leaves len at 0, which cannot match the device name, so that
                    // index is skipped.
                    devName = new String(buffer, 0, len).trim();
                    if (devName.equals(mDevName)){
                        mDevIndex = i;
                        break;
                    }else {
                        if (LOG) Slog.d(TAG, path_head + "/extcon" + i + "/name != " + "soc:tri_state_key");
                    }
                }
            }

            public String getDevName() {
                return mDevName;
            }

            /**
             * Device path used both to register for uevents and to match an event's DEVPATH; with
             * index 2 it is /devices/platform/soc/soc:tri_state_key/extcon/extcon2.
             */
            public String getDevPath() {
                if (mDevName.equals(NAME_TRI_KEY)){
                    return String.format(Locale.US,
                            "/devices/platform/soc/%s/extcon/extcon%d",
                            mDevName,
                            mDevIndex);
                }else {
                    return String.format(Locale.US,
                            "/devices/virtual/switch/%s",
                            mDevName);
                }
            }

            /**
             * For the tri-state key this is a directory with a trailing slash, such as
             * /sys/class/extcon/extcon2/, to which callers append cable.<j>/state.
             */
            public String getSwitchStatePath() {

                if (mDevName.equals(NAME_TRI_KEY)){
                    String path_head = getPathHead();
                    return String.format(Locale.US,
                            path_head + "/extcon%d/",
                            mDevIndex);
                }else {
                    return String.format(Locale.US,
                            "/sys/class/switch/%s/state",
                            mDevName);
                }
            }

            /**
             * Checks only that the path exists; for the tri-state key that is the extcon
             * directory, not any cable state file.
             */
            public boolean checkSwitchExists() {
                File f = new File(getSwitchStatePath());
                return f.exists();
            }

            /**
             * Chosen again on every call, so the result follows whichever sysfs root exists at
             * that moment.
             */
            public String getPathHead(){
                if (new File(PATH_HEAD_EXTON).exists()) {
                    return PATH_HEAD_EXTON;
                }
                else{
                    return PATH_HEAD_SWITCH;
                }
            }
        }
    }
}
