/*
 * Base activity that lays an invisible full-screen surface over its window and watches for a press
 * held in a screen corner, which opens a settings login. The touch listener records each touch and
 * raises a shared flag. A background timer thread polls that flag every half second. After about
 * five seconds of holding, it tries a login and, if that fails, shows a password dialog. A
 * successful login ends in goHome, which posts a home-mode switch through the shared client ia.
 * Login and switch calls lock ia, because the timer thread, dialog threads and intent handling all
 * set its grant type or credentials.
 */
package com.norrelio.adapi.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrelio.adapi.AdapiKeys;
import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.android.ReflectionUtil;

abstract public class AdapiActivity extends Activity {

    private final String PREFERENCES_RECOVERY = "recovery";
    /**
     * Which screen corner a down event landed in; NOTIN means none, or that the screen size is not
     * known yet.
     */
    public enum Corner{
        NOTIN,
        LEFTTOP,
        LEFTBOTTOM,
        RIGHTTOP,
        RIGHTBOTTOM}

    /**
     * Transparent overlay created in onCreate, added to the window in onResume and removed in
     * onPause; it carries the touch listener.
     */
    private SurfaceView m_sufview;
    /**
     * Last touch position, null until the first touch; read and written only through the
     * synchronized setCurrentPos and getCurrentPos.
     */
    private PointF m_currentpos;

    /**
     * Display size in pixels taken in onCreate; isTouchChecked measures corner distances from it.
     */
    private Point m_size;
    private Corner m_corner = Corner.NOTIN;
    /**
     * Set once a home switch is sent so further logins send no other; cleared when the switch
     * fails or the activity resumes.
     */
    protected boolean m_isgoinghome = false;
    /**
     * True while a corner press is held; written from the UI thread and polled by
     * LoginTimerThread, so it is touched only through the synchronized accessors.
     */
    private boolean m_logouttimertstart = false;
    private LoginTimerThread m_logintimerthread;
    private boolean m_surviewset = false;

    /**
     * Empty subclass of AdapiClient; the activity keeps one instance in ia for all logins and
     * requests.
     */
    public class AdapiActivityClient extends AdapiClient{
    }

    public final AdapiActivityClient ia = new AdapiActivityClient();

    /**
     * Runs a password login off the UI thread for the settings dialog, then posts dialog changes
     * back with runOnUiThread, because views may only be changed on the UI thread.
     */
    public class LoginThread extends Thread {
        Dialog m_dialog;
        String m_username;
        String m_password;
        public LoginThread(Dialog indialog, String inusername, String inpassword) {
            m_dialog = indialog;
            m_username = inusername;
            m_password = inpassword;
        }
        @Override
        public void run() {
            if (login(m_username, m_password)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_dialog.dismiss();
                    }
                });

                // Called from this worker thread, not the UI thread; goHome takes the lock on ia
                // itself.
                goHome();
            }
            else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdapiActivity.this);
                        builder.setTitle("Login Failed");
                        builder.setMessage("Login to service failed");
                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface indialog, int which) {
                                // Close dismisses both the failure alert and the login dialog, so
                                // retrying needs another corner hold.
                                indialog.dismiss();
                                m_dialog.dismiss();
                            }

                        });
                        builder.show();
                    }
                });


            }
        }
    }

    /**
     * Password grant login; success means the client holds a non-null access token afterwards. A
     * GrantTypeNotResolvedException is logged, and the result still comes from the token check.
     */
    private boolean login(String username, String password) {
        // Locked on ia because the grant type and credentials are shared client state that the
        // timer and dialog threads both set before calling login.
        synchronized (ia) {
            boolean bret = false;
            ia.setGrantType(AdapiContext.GrantType.PASSWORD);
            ia.setUserCredentials(username, password);
            try {
                ia.login();
            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                Log.e("Error", "Grant Type Error");
            }
            bret = ia.getAccessToken() != null;
            return bret;
        }
    }

    /**
     * Client-credentials login using the id and secret that initAuthInfo stored in ia; success is
     * judged by the same non-null token test as the password variant.
     */
    private boolean login() {
        synchronized (ia) {
            boolean bret = false;
            ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
            try {
                ia.login();
            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                Log.e("Error", "Grant Type Error");
            }
            bret = ia.getAccessToken() != null;
            return bret;
        }
    }


    /**
     * Posts a switch to home mode with the access-token grant, relying on a prior login having
     * left a token in ia.
     */
    private void goHome() {
        synchronized (ia) {
            // Keeps a second switch from being sent, e.g. when a timer login and a dialog login
            // both succeed.
            if (m_isgoinghome) {
                return;
            }
            m_isgoinghome = true;
            ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);

            String cmdjson = "{'mode':'home'}";

            try {
                // On success the flag stays set, so later logins do nothing until onResume clears
                // it; on error it is cleared so the next login sends the switch again.
                ia.start("v2/app/switch", cmdjson, "POST",new RESTApiCallbackInterface() {
                    @Override
                    public void onSuccess(int httpcode, String retVal) {
                        Log.d("Switch HOME OK:", retVal);
                    }

                    @Override
                    public void onError(int err, String errInfo) {
                        m_isgoinghome = false;
                        Log.e("Switch HOME Failed:", errInfo);
                    }
                });
            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                Log.e("Error", "Grant Type Error");
            }
        }
    }


    /**
     * Builds the password dialog in code and posts the work to the UI thread, so it can be called
     * from the timer thread.
     */
    public void ShowLoginDialog() {

        runOnUiThread(new Runnable(){
            public void run() {

                final Dialog dialog = new Dialog(AdapiActivity.this);
                RelativeLayout rlayout = new RelativeLayout(AdapiActivity.this);
                RelativeLayout.LayoutParams mainlayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);


                TextView passTag = new TextView(AdapiActivity.this);
                passTag.setText("Password");

                final EditText passWord = new EditText(AdapiActivity.this);
                passWord.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passWord.setText("");
                Button okButton = new Button(AdapiActivity.this);
                Button cancelButton = new Button(AdapiActivity.this);
                okButton.setText("OK");
                cancelButton.setText("CANCEL");


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, the value used for rules that take no anchor view.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                // Ids exist so BELOW and RIGHT_OF rules can point at sibling views: label, then
                // field, then OK and CANCEL side by side under the field.
                passTag.setId(222);
                passTag.setLayoutParams(params);

                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                params.addRule(RelativeLayout.BELOW, passTag.getId());
                passWord.setId(22);
                passWord.setLayoutParams(params);

                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                params.addRule(RelativeLayout.BELOW, passWord.getId());
                okButton.setId(33);
                okButton.setLayoutParams(params);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The username is fixed; each press starts its own LoginThread, and their
                        // logins queue on the lock on ia.
                        new LoginThread(dialog,"admin", passWord.getText().toString()).start();

                    }
                });


                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                params.addRule(RelativeLayout.BELOW, passWord.getId());
                params.addRule(RelativeLayout.RIGHT_OF,okButton.getId());
                cancelButton.setId(44);
                cancelButton.setLayoutParams(params);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; another corner hold is needed to reopen
                        // it.
                        dialog.cancel();
                    }
                });

                rlayout.addView(passTag);
                rlayout.addView(passWord);
                rlayout.addView(okButton);
                rlayout.addView(cancelButton);
                dialog.setContentView(rlayout);
                dialog.setTitle("Login for Settings");
                dialog.show();
            }
        });
        }


    /**
     * Reuses one PointF, so a caller holding the object from getCurrentPos sees later touches
     * written into it.
     */
    public synchronized void  setCurrentPos(float x, float y) {
        if  (m_currentpos==null) {
            m_currentpos = new PointF();
        }
        m_currentpos.x = x;
        m_currentpos.y = y;
    }
    public synchronized PointF getCurrentPos() {
        return m_currentpos;
    }
    public synchronized  void setLoginTimerStart(boolean started)
    {
        m_logouttimertstart = started;
    }
    public synchronized boolean getLoginTimerStart()
    {
        return m_logouttimertstart;
    }


    /**
     * Polls the corner-hold flag every 500 ms for the activity's lifetime and ends when onDestroy
     * interrupts its sleep.
     */
    public class LoginTimerThread extends Thread {
        @Override
        public void run() {

            try {
                int counter = 0;
                for(;;) {
                    if (getLoginTimerStart() == true) {
                        // Ten polls with the flag still set, about five seconds of holding,
                        // trigger one login attempt; lifting the finger or pressing outside a
                        // corner resets the count to zero.
                        counter++;
                        if (counter>=10) {
                            counter = 0;
                            // Clearing the flag makes one hold fire once; the user must lift and
                            // press again for another attempt.
                            setLoginTimerStart(false);
                            // The client-credentials login runs only when the system property read
                            // through ReflectionUtil equals "1080p". Otherwise, or if that login
                            // fails, a password login as admin is tried; when that fails too, the
                            // dialog asks for the password.
                            if  ("1080p".equals(ReflectionUtil.getSystemProperty("ubootenv.var.outputmode"))  && login()) {
                                goHome();
                            } else if (login("admin", "")) {
                                goHome();
                            } else {
                                ShowLoginDialog();
                            }
                        }
                    }
                    else {
                        counter = 0;
                    }
                    sleep(500);
                }
            }
            catch (InterruptedException e) {

            }
        }
    }


    /**
     * Returns the corner whose 100-pixel square holds the point, tested in the order left-top,
     * left-bottom, right-top, right-bottom. On a 1920x1080 screen, (1850, 50) fails both x <= 100
     * tests; then 1920 - 1850 = 70 and y = 50 are both <= 100, giving RIGHTTOP.
     */
    protected Corner isTouchChecked(float x, float y) {
        if (m_size != null) {
            int limite = 100;
            if (x <= limite && y <= limite) {
                return Corner.LEFTTOP;
            } else if (x <= limite && (m_size.y - y) <= limite) {
                return Corner.LEFTBOTTOM;
            } else if ((m_size.x - x) <= limite && y <= limite) {
                return Corner.RIGHTTOP;
            } else if ((m_size.x - x) <= limite && (m_size.y - y) <= limite) {
                return Corner.RIGHTBOTTOM;
            }
        }
        return Corner.NOTIN;
    }

    /**
     * Records every touch position and starts or stops the hold timer: a down inside a corner
     * starts it, a down elsewhere or any up stops it, and moves leave it running.
     */
    public class NorreLioTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            final float x = motionEvent.getX();
            final float y = motionEvent.getY();
            setCurrentPos(x,y);
            int action = motionEvent.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                if ((m_corner=isTouchChecked(x, y)) != Corner.NOTIN) {
                    setLoginTimerStart(true);
                }
                else {
                    setLoginTimerStart(false);
                }

            }
            else if (action == MotionEvent.ACTION_UP){
                setLoginTimerStart(false);
            }

            // Hands the event to the activity's dispatchTouchEvent so its own views still receive
            // it, and reports the event as not consumed.
            dispatchTouchEvent(motionEvent);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // back key is swallowed
        Log.v("AdapiActivity","back dropped");
    }

    /**
     * Loads the auth extras into ia before the timer thread starts, so no corner hold can log in
     * before the credentials are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAuthInfo(this.getIntent());


        WindowManager mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Kept on top and fully transparent, so it catches touches without drawing anything.
        m_sufview = new SurfaceView(this);
        m_sufview.setZOrderOnTop(true);
        m_sufview.setOnTouchListener(new NorreLioTouchListener());
        m_sufview.getHolder().setFormat(PixelFormat.TRANSPARENT);
        m_sufview.setAlpha(0.0f);
        Display display = mWm.getDefaultDisplay();
        m_size = new Point();
        display.getSize(m_size);

        // One timer thread per activity instance; onDestroy interrupts it.
        m_logintimerthread = new LoginTimerThread();
        m_logintimerthread.start();

    }



    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms goHome each time the activity comes back to the foreground.
        m_isgoinghome = false;

        WindowManager mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

        mParams.alpha = 0.0f;
        // Default LayoutParams fill the screen; FLAG_NOT_TOUCH_MODAL lets touches outside this
        // window reach windows behind it, and FLAG_NOT_FOCUSABLE keeps key input away from the
        // overlay.
        mParams.flags = mParams.flags
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;

        // Adding here and removing in onPause keeps the view attached at most once; WindowManager
        // rejects adding a view that is already attached.
        mWm.addView(m_sufview, mParams);


    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_sufview != null) {
            WindowManager mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
            mWm.removeView(m_sufview);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_logintimerthread != null) {
            try {
                m_logintimerthread.interrupt();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Picks up new credentials when an existing instance is relaunched with a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initAuthInfo(intent);
    }

    /**
     * Client credentials are set only when both id and secret are present, and the refresh token
     * may be null. An access token is applied on its own, so an intent can carry either set.
     */
    private void initAuthInfo(Intent intent) {
        if (ia != null && intent != null) {
            String client_id = intent.getStringExtra(AdapiKeys.EXTRA_CLIENT_ID);
            String client_secrete = intent.getStringExtra(AdapiKeys.EXTRA_CLIENT_SECRETE);
            String refresh_token = intent.getStringExtra(AdapiKeys.EXTRA_REFRESH_TOKEN);
            if (client_id != null && client_secrete != null) {
                ia.setClientCredentials(client_id, client_secrete, refresh_token);
            }

            String access_token = intent.getStringExtra(AdapiKeys.EXTRA_ACCESS_TOKEN);
            if (access_token != null) {
                ia.setAccessToken(access_token);
            }
        }
    }
}
