/*
 * Lets the user pick a subject (Product) from two tabs, one for subjects already obtained and one
 * for all subjects, and returns the choice through a result intent. The subject list is read from
 * the local database in onCreate. The all-subjects fragment calls back into getAllProducts, which
 * downloads the server list, merges it into the database through the helper, re-reads it and
 * rebinds the adapter. Until the not.first preference is set, a finished download also runs
 * firstGetOverRegister, which sends an encrypted device query and stores the returned registration
 * records. The _http field holds the pending request, which onPause cancels.
 */
package com.exam.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.exam.reader.adapter.ProductAdapter;
import com.exam.reader.db.UserDataBaseHelper;
import com.exam.reader.listener.OnProductSelectedListener;
import com.exam.reader.module.Product;
import com.exam.reader.module.RegisterInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import lib.custom.encrypt.JSONEncrypt;
import lib.custom.fragment.NavigationActivity;
import lib.custom.fragment.NotificationFragment;
import lib.custom.net.HttpRequest;
import lib.custom.util.Hardware;
import lib.custom.util.PackageUtil;
import lib.custom.widget.fragmenttabhost.FragmentTabHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends NavigationActivity implements OnProductSelectedListener {

    /**
     * Result code passed to setResult when a non-category subject is chosen in OnProductSelected.
     */
    public final static int RESULT_PRODUCT_CHANGED = 20001;

    private UserDataBaseHelper _userDataHelper;

    private FragmentTabHost _tabHost;
    /**
     * Parallel arrays indexed by tab position, with 0 the obtained tab and 1 the all tab; the
     * label text is also the tab id that onTabChanged compares and shows as the title, so all
     * three must keep the same length and order.
     */
    private Class _fragmentArray[] = {ProductHasFragment.class, ProductAllFragment.class};
    private int _imageViewArray[] = {R.drawable.has_product, R.drawable.all_product};
    private String _textViewArray[] = {"已有科目", "全部科目"};

    /**
     * Non-null while a request is pending; the list download resets it to null on completion, and
     * the tab listener checks it to decide whether to show the loading message.
     */
    private HttpRequest _http = null;

    /**
     * Subjects read from the database, replaced by a fresh re-read after each successful download.
     */
    private ArrayList<Product> _products = null;
    /**
     * Single-element list holding a group node whose childs are filled lazily by getHasProducts.
     */
    private ArrayList<Product> _hasProducts = null;

    private ProductAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //从数据库查询已有科目数据
        _userDataHelper = new UserDataBaseHelper(this);
        // The database is opened only for this read and closed right after.
        SQLiteDatabase db= _userDataHelper.getReadableDatabase();
        _products = UserDataBaseHelper.getAllSubjects(db);
        db.close();
        //初始化已有科目组信息
        _hasProducts = new ArrayList<Product>();
        // The group node wraps the obtained subjects so the adapter shows them under one header
        // row.
        Product hasProductGroup = new Product();
        _hasProducts.add(hasProductGroup);
        hasProductGroup.name = "已获取的科目";

        setContentView(R.layout.activity_product);
        // Passing null clears any status-bar message.
        getNotificationFragment(R.id.stateBarFragment).showMessage(null);

        // initView looks up the tab host, so it must run after setContentView.
        initView();

        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // This listener replaces the one set in initView, so it sets the title too.
                getNavigationFragment(R.id.navigationBarFragment).setNavigationTitle(tabId);
                // The obtained tab offers a prompt whose action jumps to tab 1; the all tab shows
                // the loading message only while a request is pending, otherwise the bar is
                // cleared.
                if(tabId.equalsIgnoreCase(_textViewArray[0])) {
                    getNotificationFragment(R.id.stateBarFragment).showMessage("您要获取其他科目吗？", "立即获取", new Runnable() {
                        @Override
                        public void run() {
                            _tabHost.setCurrentTab(1);
                            getNavigationFragment(R.id.navigationBarFragment).setNavigationTitle(_textViewArray[1]);
                        }
                    });
                }
                else if(_http!=null){
                    getNotificationFragment(R.id.stateBarFragment).showMessage("正在获取所有科目列表!", NotificationFragment.EProgressState.ACTIVITY);
                }
                else {
                    getNotificationFragment(R.id.stateBarFragment).showMessage(null);
                }
            }
        });

        // Starts on the all-subjects tab, whose fragment asks for the download from its onResume.
        _tabHost.setCurrentTab(1);

    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        _tabHost = (FragmentTabHost) findViewById(R.id.tabHost);
        // setup must come before addTab; tab contents are placed in android.R.id.tabcontent.
        _tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // onCreate later overrides this listener with one that also updates the status bar.
        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                getNavigationFragment(R.id.navigationBarFragment).setNavigationTitle(tabId);
            }
        });
        int count = _fragmentArray.length;

        // One tab per fragment class, each using its label text as its tab id.
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = _tabHost.newTabSpec(_textViewArray[i]).setIndicator(getTabItemView(i, inflater));
            _tabHost.addTab(tabSpec, _fragmentArray[i], null);
        }
    }

    private View getTabItemView(int index, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.tab_item_view_dark, null);

        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
        imageView.setImageResource(_imageViewArray[index]);

        TextView textView = (TextView) view.findViewById(android.R.id.title);
        textView.setText(_textViewArray[index]);
        view.setBackgroundColor(getResources().getColor(R.color.main_tint_color));

        return view;
    }

    @Override
    public void OnProductSelected(Product product) {
        // Category rows are only group headers, so selecting one does nothing and the activity
        // stays open.
        if (product.type != Product.Type.CATEGORY) {
            // The launching intent is reused as the result carrier, so its original extras are
            // returned along with the subject fields.
            Intent intent = getIntent();
            intent.putExtra(Const.PRODUCT_ID_KEY, product.id);
            intent.putExtra(Const.PRODUCT_PID_KEY, product.pid);
            intent.putExtra(Const.PRODUCT_NAME_KEY, product.name);
            intent.putExtra(Const.PRODUCT_MARK_KEY, product.remark);
            intent.putExtra(Const.PRODUCT_ICON_KEY, product.iconPath);
            // updateTime must be non-null here; it is sent as epoch milliseconds.
            intent.putExtra(Const.PRODUCT_TIME_KEY, product.updateTime.getTime());
            intent.putParcelableArrayListExtra(Const.PRODUCT_INFO_KEY, product.infos);
            setResult(RESULT_PRODUCT_CHANGED, intent);
            finish();
        }
    }

    @Override
    public ArrayList<Product> getHasProducts() {
        //获取已经下载科目列表
        Product hasProductGroup = _hasProducts.get(0);

        // The child list is built once per activity instance; later calls return the same children
        // even if _products is re-read after a download.
        if(hasProductGroup.childs==null){
            hasProductGroup.childs = new ArrayList<Product>();
            UserDataBaseHelper.getHasSubjectsFromCategory(this, _products, hasProductGroup.childs);
        }
        return _hasProducts;
    }

    @Override
    public void getAllProducts(final ProductFragment fragment) {
        // A null fragment does nothing: no adapter and no request.
        if(fragment!=null) {
            // Binds the cached database list right away so the tab is not empty while the download
            // runs.
            ProductAdapter adapter = new ProductAdapter(this, _products);
            fragment.setAdapter(adapter);

            String softwareName = PackageUtil.getPackageLastName(this);
            softwareName = "elvavia";

            //下载所有科目列表
            String url = "http://app.reader.example:8080/glpt/registrationAction!registerSubject.action?software_type_value=" + softwareName;

            // UI work inside complete is posted with runOnUiThread, and the finally block reports
            // errorInfo even when a step returns early.
            _http = new HttpRequest() {
                @Override
                public void complete(Response response) {
                    // Cleared first so the tab listener stops showing the loading state and a
                    // retry can start a new request.
                    _http = null;
                    // A cancelled response, for example from onPause, skips parsing and the UI
                    // update, because the finally block sits inside this check.
                    if (response.cancel == false) {
                        ArrayList<Product> products = new ArrayList<Product>();
                        String errorInfo = null;
                        try {
                            if (response.state != 200) {
                                errorInfo = "网络错误:" + response.state + "，请稍后重试!";
                                return;
                            }
                            JSONArray productArray = null;
                            try {
                                // A parse failure leaves productArray null, which the check below
                                // turns into an early return with the error text kept.
                                productArray = new JSONArray(response.content);
                            }catch (JSONException e) {
                                errorInfo = "数据错误:" + e.getMessage() + "，未知的数据格式!";
                            }
                            if (productArray == null) {
                                if (errorInfo == null) {
                                    errorInfo = "数据错误，未知的数据!";
                                }
                                return;
                            }
                            // A bad element records an error but the loop goes on; errorInfo keeps
                            // only the last such message.
                            for (int i = 0; i < productArray.length(); i++) {
                                JSONObject productContent = null;
                                try {
                                    productContent = productArray.getJSONObject(i);
                                } catch (JSONException e) {
                                    errorInfo = "部分数据异常:" + e.getMessage() + "下载未完全!";
                                }
                                Product product = new Product(productContent);
                                // Entries whose softwareType is 0 are dropped.
                                if(product.softwareType!=0) {
                                    products.add(product);
                                }
                            }

                            // Orders categories by order and then id, and places each subject
                            // after its direct parent category, with siblings ordered by their own
                            // order. Example: category A (order 1, id 5) and child X (pid 5) gives
                            // compareOrder(A, A) = 0, which becomes -1, so A comes before X.
                            Collections.sort(products, new Comparator<Product>() {
                                @Override
                                public int compare(Product lhs, Product rhs) {
                                    if(lhs.type== Product.Type.CATEGORY && rhs.type == Product.Type.CATEGORY)
                                    {
                                        return compareOrder(lhs, rhs);
                                    }
                                    else if(lhs.type== Product.Type.CATEGORY){
                                        int ret = compareOrder(lhs, getParent(rhs, false));
                                        if(ret == 0){
                                            ret = -1;
                                        }
                                        return ret;
                                    }
                                    else if(rhs.type== Product.Type.CATEGORY){
                                        int ret = compareOrder(getParent(lhs, false), rhs);
                                        if(ret == 0){
                                            ret = 1;
                                        }
                                        return ret;
                                    }
                                    else{
                                        int ret = compareOrder(getParent(lhs, false), getParent(rhs, false));
                                        if(ret==0){
                                            // Subjects under the same parent are compared by their
                                            // own order value.
                                            ret = (int)(lhs.order - rhs.order);
                                        }
                                        return ret;
                                    }
                                }

                                private int compareOrder(Product lhs, Product rhs){
                                    if(lhs.order == rhs.order){
                                        // Equal order falls back to id, so the comparison between
                                        // two distinct ids is never 0.
                                        return (int)(lhs.id - rhs.id);
                                    }
                                    else {
                                        return (int)(lhs.order - rhs.order);
                                    }
                                }

                                // Looks up the product's pid in the downloaded list; a pid of -1
                                // or a parent that is not found returns the product itself. isTop
                                // walks up to the root, but the calls here pass false, so only the
                                // direct parent is used.
                                private Product getParent(Product product,boolean isTop){
                                    if(product.pid!=-1){
                                        for(Product p:products){
                                            if(p.id == product.pid){
                                                if(isTop){
                                                    p = getParent(p,true);
                                                }
                                                return p;
                                            }
                                        }
                                    }
                                    return product;
                                }
                            });

                            // updateSubjects is passed the current list, so it gets an empty list
                            // rather than null.
                            if(_products == null){
                                _products = new ArrayList<Product>();
                            }

                            // The new list is merged against the current one in the database, then
                            // re-read so _products matches what was stored.
                            _userDataHelper.updateSubjects(products, _products);
                            SQLiteDatabase db= _userDataHelper.getReadableDatabase();
                            _products = UserDataBaseHelper.getAllSubjects(db);
                            db.close();

                        }finally {
                            // Copied into a final local so the posted Runnable can read it.
                            final String error = errorInfo;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null error clears the bar; the retry action calls
                                    // getAllProducts again with the same fragment.
                                    getNotificationFragment(R.id.stateBarFragment).showMessage(error, "重试", new Runnable() {
                                        @Override
                                        public void run() {
                                            getAllProducts(fragment);
                                        }
                                    });

                                    // Rebinding and the first-run check happen when there was no
                                    // error or the list still has entries.
                                    if(error == null || _products.size()!=0){
                                        if(_products!=null) {
                                            _adapter = new ProductAdapter(ProductActivity.this, _products);
                                            fragment.setAdapter(_adapter);
                                        }

                                        SharedPreferences preferences = getSharedPreferences("current_preferences", Context.MODE_PRIVATE);
                                        // not.first stays false until firstGetOverRegister reaches
                                        // its success path, so each download before that repeats
                                        // the registration query.
                                        boolean notFirst = preferences.getBoolean("not.first", false);
                                        if (notFirst == false) {
                                            firstGetOverRegister();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            };

            getNotificationFragment(R.id.stateBarFragment).showMessage("正在载入科目列表", NotificationFragment.EProgressState.ACTIVITY);
            _http.sendAsyncRequest(url, null);
        }
    }

    /**
     * Sends the device id, package type and OS as an encrypted query, stores the returned
     * registration records, attaches them to matching subjects and sets the not.first flag.
     */
    public void firstGetOverRegister()
    {
        //第一次获取所有科目，发送获取曾注册的设备查询
        System.out.println("重获取注册数据");
        String stype = PackageUtil.getPackageLastName(this);
        stype = "elvavia";
        String imei = Hardware.getIMEI(this);
        // Falls back to the Android ID when no IMEI is available, and warns the user with a toast.
        if (imei == null) {
            imei = Hardware.getAndroidID(this);
            Toast.makeText(this, "用户禁止获取设备唯一标识，可能导致手机恢复出厂设置后科目注册信息丢失。", Toast.LENGTH_LONG).show();
        }
        final String IMEI = imei;
        String os = getNotificationFragment(R.id.stateBarFragment).getOSType();

        // The same cipher instance later decodes the response, which is why it is final.
        final JSONEncrypt encrypt = new JSONEncrypt("ENCRYPT_KEY_PLACEHOLDER", 32);
        JSONObject json = new JSONObject();

        System.out.println("imei:" + imei);

        try {
            json.putOpt("imei", imei);
            json.putOpt("stype", stype);
            json.putOpt("os", os);
        } catch (JSONException e) {
            Toast.makeText(this, "参数异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // A fresh 16-character random key is made for each request and sent as the key parameter
        // next to the encrypted data.
        String rKey = JSONEncrypt.getRandomKey(16);
        String rData =encrypt.encodeJSON(json.toString(),rKey);

        String paramString = "";
        json = new JSONObject();
        try {
            // Both values are URL-encoded because they travel in the query string.
            paramString = "data=" + URLEncoder.encode(rData, "UTF-8") + "&key=" + URLEncoder.encode(rKey, "UTF-8");
        }catch (UnsupportedEncodingException e) {
            Toast.makeText(this, "加密异常2:" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        final String url = "http://app.reader.example:8080/glpt/registrationAction!registerSubjectByImeiStypeOs.action?" + paramString;

        //读取当前设备以前注册的科目数据
        _http = new HttpRequest(){
            @Override
            public void complete(Response response) {
                // Cancelled responses change nothing, not even the status bar.
                if(response.cancel == false){
                    String errorInfo = null;
                    try {
                        if (response.state != 200) {
                            errorInfo = "网络错误:" + response.state;
                            return;
                        }
                        JSONObject json0 = null;
                        try {
                            json0 = new JSONObject(response.content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(json0 == null){
                            errorInfo = "数据异常:1";
                            return;
                        }
                        // The response holds another data/key pair, which is decoded with the same
                        // cipher and then parsed as JSON.
                        String rData = json0.optString("data");
                        String rKey = json0.optString("key");
                        if(rKey==null || rData==null){
                            errorInfo = "数据异常:2";
                            return;
                        }
                        rData = encrypt.decodeJSON(rData, rKey);
                        json0 = null;
                        try {
                            json0 = new JSONObject(rData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(json0==null){
                            errorInfo = "数据异常:3";
                            return;
                        }
                        boolean success = json0.optBoolean("success", false);
                        // When the server reports failure, its msg text becomes the error shown.
                        if(success==false){
                            errorInfo = json0.optString("msg", "未知异常");
                            return;
                        }
                        JSONArray dataArray = json0.optJSONArray("data");
                        // A missing data array returns with no error, so the flag is not set and
                        // the next download repeats the query.
                        if(dataArray==null){
                            return;
                        }
                        ArrayList<RegisterInfo> infos = new ArrayList<RegisterInfo>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject registerInfo = null;
                            try {
                                registerInfo = dataArray.getJSONObject(i);
                            } catch (JSONException e) {
                                errorInfo = "部分数据异常:" + e.getMessage() + "下载未完全!";
                            }
                            // Unreadable entries are skipped after their error is recorded.
                            if (registerInfo == null) {
                                continue;
                            }
                            RegisterInfo info = new RegisterInfo();
                            // A missing subject_id defaults to 0, and such records are dropped
                            // below; missing times default to epoch 0.
                            info.productID = registerInfo.optLong("subject_id", 0);
                            info.imei = IMEI;
                            info.card = registerInfo.optString("card_value", "");
                            info.createTime = new Date(registerInfo.optLong("createTime", 0));
                            info.validTime = new Date(registerInfo.optLong("validTime", 0));
                            info.expireTime = new Date(registerInfo.optLong("expire_time", 0));
                            if(info.productID != 0) {
                                infos.add(info);
                            }
                        }

                        // Records are stored in the database before they are attached in memory.
                        _userDataHelper.insertRegisterInfos(infos);

                        // Records are attached only to subjects inside category childs; top-level
                        // entries without childs are skipped.
                        for(Product group:_products){
                            if(group.childs==null){
                                continue;
                            }
                            for(Product subject:group.childs){
                                for(RegisterInfo info:infos){
                                    if(info.productID == subject.id){
                                        if(subject.infos == null){
                                            subject.infos = new ArrayList<RegisterInfo>();
                                        }
                                        subject.infos.add(info);
                                    }
                                }
                            }
                        }

                        // Reached only when every earlier check passed, so the flag marks a full
                        // successful query.
                        SharedPreferences preferences = getSharedPreferences("current_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("not.first", true);
                        // commit writes synchronously and returns false on failure; the failure is
                        // only logged.
                        if (!editor.commit()) {
                            Log.e(getLocalClassName(), "无法更新配置文件, 请检查手机权限");
                        }

                    }finally {
                        final String errorInfo2 = errorInfo;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getNotificationFragment(R.id.stateBarFragment).showMessage(errorInfo2, "重试", new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                // _adapter was assigned in getAllProducts just before this query
                                // started, so refreshing it shows the newly attached records.
                                _adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        // The loading message stays until the finally block replaces or clears it.
        getNotificationFragment(R.id.stateBarFragment).showMessage("正在获取曾注册信息", NotificationFragment.EProgressState.ACTIVITY);
        _http.sendAsyncRequest(url, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling makes the pending complete callback see response.cancel and skip its updates.
        if (_http != null) {
            _http.cancel();
        }
    }
}
