/*
 * Runs a subscription purchase through a web checkout page inside the app, then activates the code
 * the page yields. onCreate loads the purchase record, a JSONObject from PurchaseSessionStore
 * keyed by account and order id, or builds one for manual lookup, then picks a start page. While
 * the activity is in the foreground, a poll rescans the visible page through scripts from
 * QianxunPageAdapter. Each snapshot updates the record, which is saved, its pickup details sent to
 * the API, and any code found is activated on a background thread. Pages opened as popups go on a
 * stack of WebViews, and every step checks that the signed-in account still matches the one read
 * at creation.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.PurchaseSessionStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.AppNotice;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class SubscriptionPurchaseActivity extends LockedActivity {
    /**
     * Main-thread handler that carries only the poll chain; its callbacks are cleared in onPause
     * and onDestroy.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so activation and pickup-retention API calls run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    // Stack of open web views; the top one is the visible page.
    private final ArrayDeque<WebView> windows=new ArrayDeque<>();
    /**
     * owner is the account id read once in onCreate. scanning and activating stop overlapping
     * script runs and duplicate activations. completed, once set, halts scanning, activation and
     * payment-app launches.
     */
    private SessionStore account;private String owner;private PurchaseSessionStore store;private JSONObject purchase;private QianxunPageAdapter adapter;private ApiClient api;private WebView web;private TextView status;private ProgressBar progress;private String orderId;private boolean scanning;private boolean activating;private boolean completed;private boolean manualQuery;
    // Rescans the current page once a second while the activity is in the foreground.
    private final Runnable poll=new Runnable(){public void run(){scan();handler.postDelayed(this,1000);}};

    /**
     * onCreate reads the orderId extra to load the stored record for the current account.
     */
    public static Intent intent(Context context,String orderId){return new Intent(context,SubscriptionPurchaseActivity.class).putExtra("orderId",orderId);}
    /**
     * Opens lookup mode, which finds and copies an activation code without activating it;
     * merchantOrderNo seeds a new record when none is stored.
     */
    public static Intent queryIntent(Context context,String orderId,String merchantOrderNo){return intent(context,orderId).putExtra("manualQuery",true).putExtra("merchantOrderNo",merchantOrderNo);}
    /**
     * Reopens the stored payment URL if it still names the stored merchant order number, otherwise
     * the checkout URL.
     */
    public static Intent resumeIntent(Context context,String orderId){return intent(context,orderId).putExtra("resumePayment",true);}

    @Override protected void onCreate(Bundle state){
        // Edge-to-edge drawing is turned on here, so the insets listener below pads the root
        // itself.
        super.onCreate(state);setContentView(R.layout.activity_subscription_purchase);WindowCompat.setDecorFitsSystemWindows(getWindow(),false);View root=findViewById(R.id.purchaseRoot);
        // Bottom padding is the larger of the system bar and the keyboard, keeping page inputs
        // visible; for example bars.bottom 48 and ime.bottom 300 give 300.
        ViewCompat.setOnApplyWindowInsetsListener(root,(view,insets)->{Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());Insets ime=insets.getInsets(WindowInsetsCompat.Type.ime());view.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,ime.bottom));return insets;});
        account=new SessionStore(this);owner=account.accountId();orderId=getIntent().getStringExtra("orderId");store=new PurchaseSessionStore(this);purchase=store.load(owner,orderId);api=account.api();manualQuery=getIntent().getBooleanExtra("manualQuery",false);
        // Lookup mode with nothing stored builds a record with empty contact and password.
        // queryOnly keeps applySnapshot from activating and retainPickup from sending, and a JSON
        // failure closes the screen.
        if(manualQuery){try{if(purchase==null)purchase=new JSONObject().put("accountId",owner).put("orderId",orderId).put("contact","").put("password","").put("merchantOrderNo",getIntent().getStringExtra("merchantOrderNo")==null?"":getIntent().getStringExtra("merchantOrderNo"));purchase.put("queryOnly",true).put("manualLookup",true).put("checkoutUrl","https://www.qianxun1688.com/orderquery");}catch(Exception e){finish();return;}((TextView)findViewById(R.id.purchaseTitle)).setText(R.string.purchase_query_activation);ImageButton copy=findViewById(R.id.purchaseMore);copy.setImageResource(R.drawable.ic_copy);copy.setContentDescription(getString(R.string.purchase_copy_activation));}
        // The activity closes when there is no record to work on or the page adapter cannot be
        // built, before any page loads.
        status=findViewById(R.id.purchaseStatus);progress=findViewById(R.id.purchaseProgress);if(purchase==null){finish();return;}try{adapter=new QianxunPageAdapter(this);}catch(Exception error){finish();return;}
        // The first view sits at the bottom of the stack; onCloseWindow never removes it because
        // it needs at least two entries.
        web=findViewById(R.id.purchaseWeb);configure(web);windows.push(web);
        findViewById(R.id.purchaseBack).setOnClickListener(view->endPurchase());
        // queryOnly records get a two-item menu, so indexes 2 and 3 are reachable only from the
        // four-item list; lookup mode skips the menu and copies the code.
        findViewById(R.id.purchaseMore).setOnClickListener(view->{if(manualQuery){copyActivation();return;}String[] actions=purchase.optBoolean("queryOnly")?new String[]{getString(R.string.purchase_query),getString(R.string.purchase_copy_password)}:new String[]{getString(R.string.purchase_query),getString(R.string.purchase_copy_password),getString(R.string.activation_title),getString(R.string.purchase_save_credentials)};new MaterialAlertDialogBuilder(this).setItems(actions,(d,which)->{if(which==0)queryOrder();else if(which==1)copyPassword();else if(which==2)manualActivation();else retainPickup();}).show();});
        // Back closes the purchase screen instead of stepping through page history.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){public void handleOnBackPressed(){endPurchase();}});
        // Start page, checked in order: lookup mode queries the order. A resume opens the payment
        // or checkout URL only if it passes validation. A stored code reloads the query page and
        // retries activation. A known merchant order opens its own pickup page or the query.
        // Otherwise the checkout URL loads.
        if(manualQuery)queryOrder();
        else if(getIntent().getBooleanExtra("resumePayment",false)){String candidate=purchase.optString("paymentUrl");String target=!candidate.isBlank()&&validPaymentUrl(candidate,purchase.optString("merchantOrderNo"))?candidate:purchase.optString("checkoutUrl");if(QianxunPageAdapter.trusted(target)||validPaymentUrl(target,purchase.optString("merchantOrderNo")))web.loadUrl(target);else status.setText(R.string.purchase_page_failed);}
        else if(!purchase.optString("code").isBlank()){web.loadUrl("https://www.qianxun1688.com/orderquery");activate(purchase.optString("code"));}else if(!purchase.optString("merchantOrderNo").isBlank()){String pickup=purchase.optString("pickupUrl");if(isOwnedPickup(pickup))web.loadUrl(pickup);else queryOrder();}else web.loadUrl(purchase.optString("checkoutUrl"));
    }

    /**
     * Applied to the first view and to every popup, so all pages share the same settings and
     * callbacks.
     */
    private void configure(WebView view){
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);view.setSaveEnabled(false);WebSettings settings=view.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple-window support must stay on for checkout popups to reach onCreateWindow.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);settings.setSaveFormData(false);settings.setSupportMultipleWindows(true);settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Third-party cookies are refused for each view separately.
        settings.setUseWideViewPort(true);settings.setLoadWithOverviewMode(false);CookieManager.getInstance().setAcceptThirdPartyCookies(view,false);view.setWebViewClient(new WebViewClient(){
            // Non-https links are only handed to payment apps, never loaded in the page.
            @Override public boolean shouldOverrideUrlLoading(WebView source,WebResourceRequest request){Uri destination=request.getUrl();String scheme=destination.getScheme();if("https".equals(scheme)){if(request.isForMainFrame())rememberPaymentNavigation(destination);bindPickupNavigation(source,destination,request.isForMainFrame());return false;}Intent paymentIntent=PaymentAppLink.intent(destination.toString());if(paymentIntent!=null&&!manualQuery&&!completed&&sameAccount()&&(QianxunPageAdapter.trusted(source.getUrl())||!purchase.optString("merchantOrderNo").isBlank())){try{startActivity(paymentIntent);}catch(RuntimeException error){AppNotice.show(SubscriptionPurchaseActivity.this,getString(R.string.purchase_payment_app_unavailable),true);}}return true;}
            // Only the visible view records URLs and scans; finished loads in covered stack views
            // are ignored.
            @Override public void onPageFinished(WebView source,String url){if(source==web){rememberPaymentNavigation(Uri.parse(url));rememberPickup(url);scan();}}
            // Subframe errors are ignored; only a failed main page shows the failure status.
            @Override public void onReceivedError(WebView source,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame())status.setText(R.string.purchase_page_failed);}
            // Any certificate error cancels the load rather than proceeding.
            @Override public void onReceivedSslError(WebView source,SslErrorHandler response,SslError error){response.cancel();status.setText(R.string.purchase_page_failed);}
        });
        view.setWebChromeClient(new WebChromeClient(){
            // Progress tracks only the visible view and hides at 100.
            @Override public void onProgressChanged(WebView source,int value){if(source==web){progress.setProgress(value);progress.setVisibility(value==100?View.GONE:View.VISIBLE);}}
            // A popup is allowed only from the visible view, on a URL that mayOpenPaymentWindow
            // accepts. The opener is scanned first, then the new view takes its slot and layout
            // params. The opener stays on the stack, undestroyed, so it can return later.
            @Override public boolean onCreateWindow(WebView source,boolean dialog,boolean gesture,Message message){if(source!=web||!mayOpenPaymentWindow(source.getUrl()))return false;scan();WebView popup=new WebView(SubscriptionPurchaseActivity.this);configure(popup);ViewGroup parent=(ViewGroup)web.getParent();ViewGroup.LayoutParams layout=web.getLayoutParams();parent.removeView(web);parent.addView(popup,layout);web=popup;windows.push(popup);((WebView.WebViewTransport)message.obj).setWebView(popup);message.sendToTarget();return true;}
            // Only the visible popup may close. It is destroyed, and the view beneath is put back
            // in the same slot and rescanned.
            @Override public void onCloseWindow(WebView source){if(source!=web||windows.size()<2)return;ViewGroup parent=(ViewGroup)web.getParent();ViewGroup.LayoutParams layout=web.getLayoutParams();parent.removeView(web);windows.pop().destroy();web=windows.peek();parent.addView(web,layout);scan();}});
    }

    /**
     * Scans are skipped while one is pending, during activation, after completion, or on pages the
     * adapter rejects. A result is dropped if the view has moved to another URL meanwhile.
     * evaluateJavascript returns a JSON-encoded value, so a string result is parsed a second time
     * as the snapshot object, and a parse failure offers the manual route.
     */
    private void scan(){if(scanning||completed||activating||web==null||purchase==null||!sameAccount()||!QianxunPageAdapter.trusted(web.getUrl()))return;WebView source=web;String url=source.getUrl();scanning=true;try{source.evaluateJavascript(adapter.script(purchase),raw->{scanning=false;if(completed||isFinishing()||isDestroyed()||!sameAccount()||!url.equals(source.getUrl()))return;try{Object decoded=new JSONTokener(raw).nextValue();if(decoded instanceof String)applySnapshot(new JSONObject((String)decoded));}catch(Exception error){status.setText(R.string.purchase_manual_available);}});}catch(Exception error){scanning=false;}}

    /**
     * contact and password are copied only when present, at most 200 characters and changed. A
     * merchant number is taken only when none is known, the snapshot flags a checkout order, and
     * it is XJL plus 8 to 80 letters or digits. merchantError is applied after prefilled, so it
     * wins. A code in lookup mode is kept in memory only for copying; otherwise it is saved and
     * activated unless automatic activation already failed.
     */
    private void applySnapshot(JSONObject snapshot)throws Exception{boolean changed=false;for(String key:new String[]{"contact","password"})if(!snapshot.isNull(key)){String value=snapshot.getString(key);if(value.length()<=200&&!value.equals(purchase.optString(key))){purchase.put(key,value);changed=true;}}String merchant=snapshot.optString("merchantOrderNo");if(purchase.optString("merchantOrderNo").isBlank()&&snapshot.optBoolean("checkoutOrder")&&merchant.matches("XJL[A-Za-z0-9]{8,80}")){purchase.put("merchantOrderNo",merchant);changed=true;}if(changed&&!manualQuery){store.save(purchase);retainPickup();}if(snapshot.optBoolean("prefilled"))status.setText(R.string.purchase_prefilled);if(!snapshot.optString("merchantError").isBlank())status.setText(snapshot.optString("merchantError"));if(snapshot.optBoolean("queryExpired")&&!purchase.optString("merchantOrderNo").isBlank())queryOrder();String code=snapshot.optString("code");if(!code.isBlank()&&manualQuery){purchase.put("code",code);status.setText(R.string.purchase_activation_copy_ready);}if(!code.isBlank()&&!purchase.optBoolean("automaticFailed")&&!purchase.optBoolean("queryOnly")){purchase.put("code",code);store.save(purchase);activate(code);}}

    /**
     * Order and merchant numbers are read on the main thread before the hand-off. A failure sets
     * automaticFailed and saves it, so later scans and reopenings do not retry automatically, then
     * opens the order query.
     */
    private void activate(String code){if(activating||completed||!sameAccount())return;if(purchase.optBoolean("automaticFailed")){status.setText(R.string.purchase_activation_failed);return;}activating=true;status.setText(R.string.purchase_activating);String order=purchase.optString("orderId");String merchant=purchase.optString("merchantOrderNo");io.execute(()->{try{if(!sameAccount())return;api.activateSubscription(code,order,merchant);runOnUiThread(this::activationComplete);}catch(Exception error){runOnUiThread(()->{activating=false;if(isFinishing()||isDestroyed()||!sameAccount())return;try{purchase.put("automaticFailed",true);store.save(purchase);}catch(Exception ignored){}status.setText(R.string.purchase_activation_failed);queryOrder();AppNotice.show(this,getString(R.string.purchase_activation_failed),true);});}});}

    /**
     * Sends pickup details only with a non-blank contact of at most 100 characters and a password
     * of 4 to 8 characters; a failure only changes the status text.
     */
    private void retainPickup(){if(purchase==null||manualQuery||purchase.optBoolean("queryOnly"))return;String contact=purchase.optString("contact");String password=purchase.optString("password");String merchant=purchase.optString("merchantOrderNo");if(contact.isBlank()||contact.length()>100||password.length()<4||password.length()>8)return;String paymentUrl=purchase.optString("paymentUrl");io.execute(()->{try{if(sameAccount())api.retainSubscriptionPickup(orderId,contact,password,merchant,paymentUrl);}catch(Exception error){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())status.setText(R.string.purchase_credentials_failed);});}});}

    /**
     * On API 33 and above the clip is flagged sensitive, so clipboard previews hide the password.
     */
    private void copyPassword(){String password=purchase.optString("password");if(password.isBlank()){AppNotice.show(this,getString(R.string.purchase_password_missing),true);return;}ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(clipboard==null)return;ClipData clip=ClipData.newPlainText(getString(R.string.purchase_copy_password),password);if(Build.VERSION.SDK_INT>=33){PersistableBundle extras=new PersistableBundle();extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);clip.getDescription().setExtras(extras);}clipboard.setPrimaryClip(clip);AppNotice.show(this,getString(R.string.draft_copied),false);}

    /**
     * Uses the same sensitive clip as copyPassword, with a pending notice while no code has been
     * found.
     */
    private void copyActivation(){String code=purchase.optString("code");if(code.isBlank()){AppNotice.show(this,getString(R.string.purchase_activation_copy_pending),false);return;}ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(clipboard==null)return;ClipData clip=ClipData.newPlainText(getString(R.string.purchase_copy_activation),code);if(Build.VERSION.SDK_INT>=33){PersistableBundle extras=new PersistableBundle();extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);clip.getDescription().setExtras(extras);}clipboard.setPrimaryClip(clip);AppNotice.show(this,getString(R.string.purchase_activation_copied),false);}

    /**
     * Clearing the stored record and nulling purchase makes scan, queryOrder and onResume return
     * early for anything still queued.
     */
    private void activationComplete(){if(isFinishing()||isDestroyed()||!sameAccount())return;completed=true;store.clear(owner,orderId);purchase=null;AppNotice.show(this,getString(R.string.activation_success),false);setResult(RESULT_OK);finish();}

    /**
     * The dialog's result is ignored; any completion callback finishes the purchase.
     */
    private void manualActivation(){SubscriptionActivationDialog.show(this,purchase.optString("code"),orderId,purchase.optString("merchantOrderNo"),result->activationComplete());}
    /**
     * A merchant number is URI-encoded into orderid, for example XJLab12345678 gives
     * ?orderid=XJLab12345678; with none, the bare query page opens.
     */
    private void queryOrder(){if(web==null||purchase==null)return;String orderNo=purchase.optString("merchantOrderNo");web.loadUrl("https://www.qianxun1688.com/orderquery"+(orderNo.isBlank()?"":"?orderid="+Uri.encode(orderNo)));if(purchase.optBoolean("automaticFailed"))status.setText(R.string.purchase_activation_failed);else status.setText(R.string.purchase_query_hint);}
    /**
     * Reads the current account through a fresh SessionStore on each call, so a sign-out or
     * account switch is seen; a null owner never matches.
     */
    private boolean sameAccount(){return owner!=null&&owner.equals(new SessionStore(this).accountId());}
    /**
     * Matches only the pickup path whose orderid equals the known merchant number, and is false
     * while none is known.
     */
    private boolean isOwnedPickup(String url){if(purchase==null||!QianxunPageAdapter.trusted(url))return false;Uri address=Uri.parse(url);String orderNo=purchase.optString("merchantOrderNo");return !orderNo.isBlank()&&"/orderquery/utica".equals(address.getPath())&&orderNo.equals(address.getQueryParameter("orderid"));}

    /**
     * Saves only when the pickup URL is new for this order.
     */
    private void rememberPickup(String url){if(!isOwnedPickup(url)||url.equals(purchase.optString("pickupUrl")))return;try{purchase.put("pickupUrl",url);store.save(purchase);}catch(Exception ignored){}}

    // Takes the merchant order number from a pickup page reached from a checkout page.
    private void bindPickupNavigation(WebView source,Uri destination,boolean mainFrame){if(!mainFrame||purchase==null||!QianxunPageAdapter.trusted(destination.toString())||!"/orderquery/utica".equals(destination.getPath())||!purchase.optString("merchantOrderNo").isBlank())return;boolean fromCheckout=isCheckout(source.getUrl());if(!fromCheckout&&(source.getUrl()==null||"about:blank".equals(source.getUrl()))){for(WebView item:windows)if(item!=source&&isCheckout(item.getUrl())){fromCheckout=true;break;}}String orderNo=destination.getQueryParameter("orderid");if(fromCheckout&&orderNo!=null&&orderNo.matches("XJL[A-Za-z0-9]{8,80}")){try{purchase.put("merchantOrderNo",orderNo);store.save(purchase);retainPickup();}catch(Exception ignored){}}rememberPickup(destination.toString());}

    /**
     * A checkout page is an adapter-accepted URL whose path starts with /links/ or /details/.
     */
    private boolean isCheckout(String url){if(!QianxunPageAdapter.trusted(url))return false;String path=Uri.parse(url).getPath();return path!=null&&(path.startsWith("/links/")||path.startsWith("/details/"));}

    /**
     * Adapter-accepted URLs always pass. Anything else needs a known merchant number, a stored
     * payment URL that validates, and an https URL on that URL's host; validation guarantees the
     * stored host is non-null.
     */
    private boolean mayOpenPaymentWindow(String url){if(QianxunPageAdapter.trusted(url))return true;if(purchase==null||purchase.optString("merchantOrderNo").isBlank())return false;String base=purchase.optString("paymentUrl");if(!validPaymentUrl(base,purchase.optString("merchantOrderNo")))return false;Uri candidate=Uri.parse(url);Uri trusted=Uri.parse(base);return "https".equals(candidate.getScheme())&&trusted.getHost().equals(candidate.getHost());}

    private static boolean validPaymentUrl(String value,String merchantOrderNo){if(value==null||value.length()>2048||merchantOrderNo==null||merchantOrderNo.isBlank())return false;try{Uri address=Uri.parse(value);return "https".equals(address.getScheme())&&address.getHost()!=null&&address.getUserInfo()==null&&merchantOrderNo.equals(address.getQueryParameter("trade_no"));}catch(RuntimeException error){return false;}}

    /**
     * Records a payment URL only while some stacked view shows a checkout page and the URL carries
     * a well-formed trade_no with agree=on. It never replaces a different merchant number already
     * stored.
     */
    private void rememberPaymentNavigation(Uri destination){if(purchase==null||manualQuery||!"https".equals(destination.getScheme())||destination.getUserInfo()!=null)return;boolean fromCheckout=false;for(WebView item:windows)if(isCheckout(item.getUrl())){fromCheckout=true;break;}if(!fromCheckout)return;String orderNo=destination.getQueryParameter("trade_no");if(orderNo==null||!orderNo.matches("XJL[A-Za-z0-9]{8,80}")||!"on".equals(destination.getQueryParameter("agree")))return;String previous=purchase.optString("merchantOrderNo");if(!previous.isBlank()&&!previous.equals(orderNo))return;String paymentUrl=destination.toString();if(paymentUrl.equals(purchase.optString("paymentUrl")))return;try{purchase.put("merchantOrderNo",orderNo).put("paymentUrl",paymentUrl);store.save(purchase);retainPickup();}catch(Exception ignored){}}

    /**
     * In lookup mode purchase is dropped first, so pending callbacks return early while the
     * activity closes.
     */
    private void endPurchase(){if(manualQuery)purchase=null;finish();}
    /**
     * Removing before posting keeps a single poll chain across repeated resumes; a changed account
     * closes the screen.
     */
    @Override protected void onResume(){super.onResume();if(purchase==null)return;if(!sameAccount()){finish();return;}handler.removeCallbacks(poll);handler.post(poll);}
    @Override protected void onPause(){handler.removeCallbacks(poll);super.onPause();}
    /**
     * Every stacked view is destroyed, including popups hidden under the visible one; queued
     * worker tasks may still run but check isDestroyed before touching the UI.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);io.shutdown();for(WebView item:windows){item.stopLoading();item.clearHistory();item.destroy();}windows.clear();super.onDestroy();}
}
