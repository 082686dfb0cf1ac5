/*
 * Hosts the stage plot editor. On creation it reads and then rewrites a stored first-start flag,
 * builds a StageView as the whole screen, registers a local broadcast receiver, titles the window
 * with the package version and asks for storage permissions. Menu choices are routed to static
 * StageView methods, most of them insertObject with a string object code, so the work on the plot
 * itself happens in StageView. The static context field and the firststart flag are shared state
 * set here. onDestroy unregisters this activity's receiver and the one held in the StageView.
 */
package com.telbevio.stageplot;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.PermissionChecker;
import androidx.core.view.MenuCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainActivity extends Activity {

    /**
     * Used as the log tag and also as the SharedPreferences file name in the preference helpers
     * below, so changing it moves where the first-start flag is stored.
     */
    public static String TAG="stageplot";
    /**
     * Set to this activity at the start of onCreate; being static, it keeps pointing at the most
     * recently created MainActivity.
     */
    static Context context;

    /**
     * Both storage permissions are asked for together in the single call made by
     * requestReadWritePermissions.
     */
    static String[] permissions_readwrite_list = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Request code sent with the permission request; the system hands it back in
     * onRequestPermissionsResult to identify this request.
     */
    static final int READWRITE_PERMISSIONS = 303;

    /**
     * Created in onCreate; onDestroy reads its onNotice receiver to unregister it, so the view
     * must exist by then.
     */
    StageView stageView=null;
    String versionName="";

    /**
     * Starts true in each new process and is replaced in onCreate by the stored value, which stays
     * true only until the first launch has written false.
     */
    public static boolean firststart = true;

    // NOTIFICHE -----------------------------------------------------------------------------------

    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        // Runs on the main thread for each local broadcast with action "Msg"; it reads the "type"
        // extra and compares it with "requestopenpdf".
        @Override // ricevo notifiche
        public void onReceive(Context context, Intent intent) {

            // getStringExtra gives null when the broadcast carries no "type" extra.
            String type = intent.getStringExtra("type");

            type.equals("requestopenpdf");
        }
    };

    /**
     * Order matters here. context is set first, and the first-start preference is read and
     * rewritten before the StageView is constructed, so MainActivity.firststart already holds the
     * stored value while the view is built.
     */
    @Override // onCreate -----------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        getPreferences(this);           // lettura preferenze

        stageView=new StageView(this);
        setContentView(stageView);

        // INIZIALIZZAZIONE NOTIFICHE
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
        // The receiver gets only broadcasts sent through LocalBroadcastManager inside this process
        // with action "Msg", and it stays registered until onDestroy.
        Log.d(TAG, "MainActivity::onCreate:registerReceiver(LocalBroadcastManager)");

        // get version
        try{
            // Flag 0 asks for basic package info only; a NameNotFoundException or any other
            // failure is logged and leaves versionName empty.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch(Exception e){
            Log.d(TAG, "MainActivity::onCreate:GetPackageVersion(ERROR):" + e.getMessage());
        }
        // A versionName of "2.0" gives the title "PSP V2.0"; if the lookup failed the title is
        // just "PSP V".
        setTitle("PSP V"+versionName);

        // Asked last, after the view is set; the request is asynchronous, so onCreate returns
        // before the user answers.
        requestReadWritePermissions();  // permessi lettura/scrittura
    }
    @Override // onDestroy ----------------------------------------------------------------------
    public void onDestroy() {

        // Both unregister calls share one try: if the first throws, the second is skipped and the
        // error is only logged, while super.onDestroy runs either way.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stageView.onNotice);
        } catch (Exception e) {
            Log.d(TAG, "MainActivity::onDestroy:unregisterReceiver(LocalBroadcastManager):ERROR:" + e.getMessage());
        }
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // GESTIONE PERMESSI APP
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean hasPermission(Context context, String permission) {
        // Before Android 6.0 (API 23) permissions are granted at install time, so every permission
        // counts as held.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // PermissionChecker also checks the app-op state, not only the manifest grant.
        return (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED);
    }
    /**
     * Grant results for READWRITE_PERMISSIONS arrive here; the body is empty, so nothing changes
     * here on either grant or denial.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    private void requestReadWritePermissions() {
        // Runtime requests exist only from API 23; on older devices the method does nothing
        // because install-time grants apply.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // The system answers asynchronously through onRequestPermissionsResult with request
            // code 303.
            requestPermissions(permissions_readwrite_list, READWRITE_PERMISSIONS);
            Log.d(TAG, "MainActivity::requestReadWritePermissions()");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // MENU
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override // onCreateOptionsMenu ------
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater(); // crea il menu
        // Builds the items from res/menu/menu.xml; the item ids tested in onOptionsItemSelected
        // come from that file.
        inflater.inflate(R.menu.menu, menu); // passo il file xml per costruire il menu
        // Draws dividers between the item groups defined in that menu file.
        MenuCompat.setGroupDividerEnabled(menu,true); // aggiunge linee se gruppi
        return true;
    }

    /**
     * Each known item id maps to one static StageView call, and handled ids return true to consume
     * the tap; any other id falls through to the default handling after the switch.
     */
    @Override // onOptionsItemSelected ------------------------------------------------------
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // PROiECT ---------------------------------------------------------------------
            case R.id.load_help:
                StageView.managehelp();
                return true;
            case R.id.load_stage:
                StageView.loadStage();
                return true;
            case R.id.save_stage:
                StageView.saveStage();
                return true;
            case R.id.save_pdf:
                StageView.createPdf();
                return true;

            // SORGENTE ---------------------------------------------------------------------
            case R.id.item_dibox:
                // Each insertObject code must equal a code in StageView.objectslist. StageObject
                // looks up its bitmap by that code, and fromJSONListToStageObjects drops saved
                // objects whose code is not listed.
                StageView.insertObject("OTHER_DIBOX");
                return true;
            case R.id.item_xlrinput:
                StageView.insertObject("OTHER_XLR");
                return true;
            case R.id.item_power_outlet:
                StageView.insertObject("OTHER_PO");
                return true;
            case R.id.item_power_outlet110:
                StageView.insertObject("OTHER_PO110");
                return true;
            case R.id.item_mixer:
                StageView.insertObject("OTHER_MIXER");
                return true;
            case R.id.item_mic_voc:
                StageView.insertObject("MIC_VOC");
                return true;
            case R.id.item_mic_area:
                StageView.insertObject("MIC_AREA");
                return true;
            case R.id.item_mic_instr:
                StageView.insertObject("MIC_INSTR");
                return true;
            case R.id.item_mic_kick2:
                // Menu ids and codes do not line up by name: item_mic_kick2 inserts MIC_DRUM_CLIP,
                // while item_mic_kick below inserts MIC_DRUM.
                StageView.insertObject("MIC_DRUM_CLIP");
                return true;
            case R.id.item_mic_kick:
                StageView.insertObject("MIC_DRUM");
                return true;
            case R.id.item_mic_clip:
                StageView.insertObject("MIC_CLIP");
                return true;

            // MONITOR ---------------------------------------------------------------------
            case R.id.item_monitor_wedge:
                StageView.insertObject("MON_WEDGE");
                return true;
            case R.id.item_monitor_spot:
                StageView.insertObject("MON_SPOT");
                return true;
            case R.id.item_monitor_fill:
                StageView.insertObject("MON_FILL");
                return true;
            case R.id.item_monitor_clip:
                StageView.insertObject("MON_CLIP");
                return true;

            // PIANO ---------------------------------------------------------------------
            case R.id.item_comment:
                // COMMENT is the code drawn as text from the object's name rather than as a bitmap
                // (see StageObject.drawObject).
                StageView.insertObject("COMMENT");
                return true;
            case R.id.item_stool:
                StageView.insertObject("FURN_STOOL");
                return true;
            case R.id.item_chair:
                StageView.insertObject("FURN_CHAIR");
                return true;
            case R.id.item_riser:
                StageView.insertObject("FURN_RISER");
                return true;
            case R.id.item_choral_riser:
                StageView.insertObject("FURN_CHORAL_RISER");
                return true;
            case R.id.item_guitar_stand:
                StageView.insertObject("FURN_GUITAR_STAND");
                return true;
            case R.id.item_guitars_stand:
                StageView.insertObject("FURN_GUITARS_STAND");
                return true;

            // INSTRUMENTS -------------------------------------------------------------------
            case R.id.item_performer_male:
                StageView.insertObject("PERFORMER_MALE");
                return true;
            case R.id.item_performer_female:
                StageView.insertObject("PERFORMER_FEMALE");
                return true;
            case R.id.item_elecbass:
                StageView.insertObject("INSTR_ELECBASS");
                return true;
            case R.id.item_elecguitar:
                StageView.insertObject("INSTR_ELECGUITAR");
                return true;
            case R.id.item_guitar:
                // item_guitar inserts the classic guitar code, and item_piano below inserts the
                // electric piano code.
                StageView.insertObject("INSTR_CLASSICGUITAR");
                return true;
            case R.id.item_bongos:
                StageView.insertObject("INSTR_BONGOS");
                return true;
            case R.id.item_drums:
                StageView.insertObject("INSTR_DRUMS");
                return true;
            case R.id.item_piano:
                StageView.insertObject("INSTR_ELECPIANO");
                return true;
            case R.id.item_grandpiano:
                StageView.insertObject("INSTR_GRANDPIANO");
                return true;
            case R.id.item_pianos:
                StageView.insertObject("INSTR_ELECPIANOS");
                return true;
            case R.id.item_sax:
                StageView.insertObject("INSTR_SAX");
                return true;
            case R.id.item_trombone:
                StageView.insertObject("INSTR_TROMBONE");
                return true;
            case R.id.item_trumpet:
                StageView.insertObject("INSTR_TRUMPET");
                return true;
            case R.id.item_clarinet:
                StageView.insertObject("INSTR_CLARINET");
                return true;

            // AMPLIFIER -------------------------------------------------------------------
            case R.id.item_amplifier_guitar:
                StageView.insertObject("AMP_GUITAR");
                return true;
            case R.id.item_amplifier_bass:
                StageView.insertObject("AMP_BASS");
                return true;

            // SPEAKER -------------------------------------------------------------------
            case R.id.item_speaker1:
                StageView.insertObject("SPEAKER_1");
                return true;
            case R.id.item_speaker2:
                StageView.insertObject("SPEAKER_2");
                return true;
            case R.id.item_speaker3:
                StageView.insertObject("SPEAKER_3");
                return true;

            // ---------------------------------------------------------------------------------
            case R.id.add_object:
                // Consumed without any StageView call.
                return true;
            case R.id.delete_object:
                // Delete, properties and the two layer items call StageView with no argument, so
                // they act on state kept inside StageView.
                StageView.deleteObject();
                return true;
            case R.id.properties:
                StageView.openDialog();
                return true;

            // ---------------------------------------------------------------------------------
            case R.id.layer_up:
                StageView.layerup();
                return true;
            case R.id.layer_dn:
                StageView.layerdn();
                return true;
        }
        // Ids not matched above go to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }

    // SHARED PREFERENCES --------------------------------------------------------------------------
    // lettura parametri
    void getPreferences(Context context){
        // The current static value is the default, so on a fresh install the key is absent and
        // firststart stays true; false is then written, so later launches read false.
        firststart=getPreferenceBooleanVariable(context,"firststart",MainActivity.firststart);
        setPreferenceBooleanVariable(context,"firststart",false);
    }
    // scrive singola preferenza - variabile di tipo boolean
    void setPreferenceBooleanVariable(Context context, String vname, boolean b){
        // commit writes to disk synchronously and returns a success flag, which is ignored here;
        // MODE_PRIVATE limits the file to this app.
        SharedPreferences.Editor ed = context.getSharedPreferences(MainActivity.TAG, Context.MODE_PRIVATE).edit();
        ed.putBoolean(vname,b);
        ed.commit();
    }
    // legge singola preferenza - variabile di tipo boolean
    boolean getPreferenceBooleanVariable(Context context, String vname, boolean b){
        // Uses the same preference file as the writer; the default b is returned when vname has
        // never been stored.
        SharedPreferences mSharedPreferences = context.getSharedPreferences(MainActivity.TAG, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(vname,b);
    }
}
