/*
 * Lets the user turn Bluetooth receipt printing on or off, find and connect a printer, and set how
 * many copies each kind of receipt prints. Bonded devices are listed from a background thread and
 * nearby ones from discovery broadcasts, both into one list shown by the adapter. A tap or an
 * automatic reconnect asks the shared BluetoothService to connect, and its states come back
 * through mHandler, which saves the printer name and switches the layout on success. Preferences
 * keep the open flag, the printer name, the four receipt switches and their copy counts, and
 * onCreate rebuilds the screen from them.
 */
package com.tellanor.zhihuimendian.bluetooth;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.Dialogs;
import com.tellanor.zhihuimendian.tools.NumPicker;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.tools.PrintTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

/**
 * 类功能：连接蓝牙
 */
public class BluetoothActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "BluetoothActivity";
    /**
     * Request code matched by the PermissionGen success and failure callbacks below; only the
     * failure callback does anything, showing a toast.
     */
    private final int REQUEST_CODE_GPS = 1000;
    //当前蓝牙适配器有的设备
    private List<BluetoothDevice> items = new ArrayList<>();
    /**
     * Wraps the same items list that the receiver and doDiscovery fill, so every change to items
     * is followed by notifyDataSetChanged on the main thread.
     */
    private MyBluetoothAdapter mMyBluetoothAdapter = null;
    /**
     * Built lazily by initProgressDialog. It is dismissed and set to null when a connection
     * succeeds and in onDestroy, but only hidden on failure, so the same dialog object is shown
     * again on the next attempt.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The device last tapped in the list, whether or not it passed the printer check.
     */
    private BluetoothDevice device = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private NumPicker numPicker;
    /**
     * Set on a tap or by autoConnect. It is written to the "BlueName" preference only when the
     * handler later gets state 3, so a failed attempt leaves the saved name unchanged.
     */
    private String blue_Name;//蓝牙打印机名字
    private ListView mListView;//蓝牙打印机列表
    private Switch blue_imgopen, blue_xiaopiao, blue_waimai, blue_recharge, blue_xgoods;//打开蓝牙,外卖打印,小票打印
    private ProgressBar progressBar;//刷新加载
    /**
     * Set only after register() has registered the receiver, so onDestroy unregisters only what
     * was registered.
     */
    private boolean isRegister = false;//判断广播是否注册
    private TextView payPrint, takePrint, rechargePrint, xgoodsPrint, blue_state, blue_name, blue_retest, print_test;//收款,外卖打印
    /**
     * Chooses which count the number picker's confirm callback writes: "pay", "take", "recharge"
     * or "xgoods". It is set by the click that opens the picker.
     */
    private String type = "pay";//记录收款还是外卖
    private SwipeRefreshLayout mRefresh;
    /**
     * Copy counts read from preferences in onCreate and changed by the picker. They are shown as
     * "打印N联" when a receipt switch is on.
     */
    private int payNum, rechargeNum, takeNum, xgoodsNum;//打印收款,外卖,充值份数
    private LinearLayout lin_print, lin_tishi;
    private ImageView blue_img;//返回键
    private Context mContext;
    private RelativeLayout re_layout;
    private TextView blue_close_tishi;
    private Button rButton;//重新连接按钮
    /**
     * Holds the most recent bonded-device thread; each doDiscovery call replaces it.
     */
    private Thread thread;
    /**
     * BluetoothService返回状态
     * The Handler that gets information back from the BluetoothService
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://Service返回的msg
                    switch (msg.arg1) {
                        case 3:
                            // Dismissing and nulling the dialog makes the next initProgressDialog
                            // build a new one.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            // Skips the list refresh while the activity is closing.
                            if (!isFinishing()) {
                                mMyBluetoothAdapter.notifyDataSetChanged();
                            }
                            // The name, layout and preference updates run only when this screen
                            // started the connection and recorded a name; otherwise only the
                            // dialog and the list change.
                            if (blue_Name != null) {
                                // With "open" true, the next onCreate shows the connected layout
                                // or the reconnect layout instead of the closed one.
                                PreferenceHelper.getInstance(mContext).setBooleanValue("open",true);
                                PreferenceHelper.getInstance(mContext).setStringValue("BlueName", blue_Name);
                                blue_name.setText(blue_Name);
                                blue_state.setText("(已连接)");
                                blue_state.setTextColor(getResources().getColor(R.color.dialog_color));
                                Log.e(TAG, "blue_Name不为空的时候: " + blue_Name);
                                rButton.setVisibility(View.GONE);
                                // 保存连接过的蓝牙设备名字
                                // 到这里连接蓝牙成功
                                re_layout.setVisibility(View.VISIBLE);
                                lin_print.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                                lin_tishi.setVisibility(View.GONE);
                                //下面是设置开关的打开状态
                                oldSetUp();
                            }
                            break;
                        case 2:
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.setMessage("正在连接...");
                            }
                            break;
                        case 1:
                            Log.e(TAG, "connect fail");
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                Toast.makeText(mContext, "连接失败，请重新选择", Toast.LENGTH_SHORT).show();
                                // Hiding keeps the object, and initProgressDialog only builds a
                                // new one when the field is null, so the next connect shows this
                                // same dialog again.
                                mProgressDialog.hide();
                            }
                            break;
                    }
                    break;
            }
        }
    };


    /**
     * Receiver：广播监听获取周围蓝牙设备
     * The BroadcastReceiver that listens for discovered devices
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device寻找设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice equality compares hardware addresses, so a device already listed
                // from the bonded set is not added a second time.
                if (!items.contains(device)) {
                    items.add(device);
                }
                mRefresh.setRefreshing(false);
                mMyBluetoothAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // Discovery stops at the first device found. The spinner and the pull-to-refresh
                // indicator are cleared here too, because ACTION_DISCOVERY_FINISHED also clears
                // them.
                mBluetoothAdapter.cancelDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A search that found nothing stops its indicators too.
                mRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * onCreate生命周期
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blue_layout);
        App.getInstance().addActivity(this);
        // initview must run first: it sets mContext, which the preference reads below and the
        // handler use.
        initview();
        // BluetoothService.mService is static and outlives this screen. register() keeps the one
        // instance and its connection, and points its states and the found devices at this screen.
        register();
        // The adapter is attached after register(), but it wraps the items list, so devices added
        // later still appear after a notify.
        mMyBluetoothAdapter = new MyBluetoothAdapter(this, items);
        mListView.setAdapter(mMyBluetoothAdapter);
        // Counts saved by the picker's confirm callback under these same keys.
        takeNum = PreferenceHelper.getInstance(mContext).getIntValue("takePrint");
        payNum = PreferenceHelper.getInstance(mContext).getIntValue("payPrint");
        rechargeNum = PreferenceHelper.getInstance(mContext).getIntValue("rechargePrint");
        xgoodsNum = PreferenceHelper.getInstance(mContext).getIntValue("xgoodsPrint");
        //判断蓝牙打开状态，赋ImageSwitch值
        if (PreferenceHelper.getInstance(this).getBooleanValue("open")) {
            // setChecked(true) fires onCheckedChanged at once, because initview already set the
            // listener. That runs the open_blue branch, which starts a search and shows the list
            // and tip, and the lines below then hide those again for the restored layout.
            blue_imgopen.setChecked(true);
            blue_close_tishi.setText("关闭后，将无法使用打印功能");
            // 状态3表示已连接
            if (BluetoothService.mService != null && BluetoothService.mService.getState() == 3) {
                re_layout.setVisibility(View.VISIBLE);
                lin_print.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                lin_tishi.setVisibility(View.GONE);
                blue_name.setText(PreferenceHelper.getInstance(mContext).getStringValue("BlueName"));
                oldSetUp();
            } else {
                re_layout.setVisibility(View.VISIBLE);
                lin_tishi.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                rButton.setVisibility(View.VISIBLE);
                blue_name.setText(PreferenceHelper.getInstance(mContext).getStringValue("BlueName"));
                blue_state.setText("(未连接)");
                blue_state.setTextColor(getResources().getColor(R.color.zhuse_red));
            }
        } else {
            lin_tishi.setVisibility(View.GONE);
            blue_close_tishi.setText("开启后，可打印外卖，收款小票");
        }
    }

    /**
     * 下面是设置开关的打开状态
     */
    private void oldSetUp() {
        if (PreferenceHelper.getInstance(this).getBooleanValue("Takeoutfood")) {
            blue_waimai.setChecked(true);
            takePrint.setText("打印" + takeNum + "联");
        }
        if (PreferenceHelper.getInstance(this).getBooleanValue("Smallticket")) {
            blue_xiaopiao.setChecked(true);
            payPrint.setText("打印" + payNum + "联");
        }
        if (PreferenceHelper.getInstance(this).getBooleanValue("rechargeTicket")) {
            blue_recharge.setChecked(true);
            rechargePrint.setText("打印" + rechargeNum + "联");
        }
        if (PreferenceHelper.getInstance(this).getBooleanValue("xgoodsTicket")) {
            blue_xgoods.setChecked(true);
            xgoodsPrint.setText("打印" + xgoodsNum + "联");
        }
    }

    /**
     * 注册广播监听设备、service
     */
    private void register() {
        // The service is fetched with this screen's handler first, so connection states reach
        // mHandler even if the device has no Bluetooth. The early return below then leaves the
        // receiver unregistered and isRegister false.
        BluetoothService.mService = BluetoothService.getInstance(mHandler);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Make sure the device supports Bluetooth
        if (null == mBluetoothAdapter) {
            Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on with request code 10; onActivityResult only calls
            // super, so the answer is not read here.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 10);
        }
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has BlueToothAdapter's status has changed
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        isRegister = true;
    }

    /**
     * Binds the views, makes this activity their click, check and refresh listener, and sets
     * mContext and the adapter that the other methods rely on.
     */
    private void initview() {
        mListView = (ListView) findViewById(R.id.blue_list);
        blue_imgopen = (Switch) findViewById(R.id.open_blue);
        blue_waimai = (Switch) findViewById(R.id.blue_waimai_open);
        blue_recharge = (Switch) findViewById(R.id.blue_recharge_open);
        blue_xiaopiao = (Switch) findViewById(R.id.blue_xiaopiao_open);
        blue_xgoods = (Switch) findViewById(R.id.blue_xgoods_open);
        progressBar = (ProgressBar) findViewById(R.id.blue_refresh);
        payPrint = (TextView) findViewById(R.id.pay_print);
        rechargePrint = (TextView) findViewById(R.id.recharge_print);
        xgoodsPrint = (TextView) findViewById(R.id.xgoods_print);
        takePrint = (TextView) findViewById(R.id.take_print);
        re_layout = (RelativeLayout) findViewById(R.id.blue_shebei_type);
        lin_print = (LinearLayout) findViewById(R.id.blue_print_layout);
        lin_tishi = (LinearLayout) findViewById(R.id.blue_tishi);
        blue_state = (TextView) findViewById(R.id.blue_state);
        blue_name = (TextView) findViewById(R.id.blue_name);
        print_test = (TextView) findViewById(R.id.blue_printtest);
        blue_retest = (TextView) findViewById(R.id.blue_testing);
        rButton = (Button) findViewById(R.id.reconnect_button);
        blue_close_tishi = (TextView) findViewById(R.id.blue_close_tishi);
        blue_img = (ImageView) findViewById(R.id.blue_back);
        mRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRefresh.setOnRefreshListener(this);
        payPrint.setOnClickListener(this);
        rechargePrint.setOnClickListener(this);
        takePrint.setOnClickListener(this);
        xgoodsPrint.setOnClickListener(this);
        rButton.setOnClickListener(this);
        blue_img.setOnClickListener(this);
        blue_retest.setOnClickListener(this);
        blue_xgoods.setOnCheckedChangeListener(this);
        blue_imgopen.setOnCheckedChangeListener(this);
        blue_recharge.setOnCheckedChangeListener(this);
        blue_waimai.setOnCheckedChangeListener(this);
        blue_xiaopiao.setOnCheckedChangeListener(this);
        print_test.setOnClickListener(this);
        numPicker = new NumPicker(this);
        mContext = this;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mListView.setOnItemClickListener(this);
        // A picked value of 0 is stored as 1, so at least one copy is printed. For example, with
        // type "take" and 3 picked, "takePrint" becomes 3, takeNum becomes 3, and the label reads
        // "打印3联".
        numPicker.setOnComfirmListener(id -> {
            if (id == 0) {
                id = 1;
            }
            switch (type) {
                case "pay":
                    PreferenceHelper.getInstance(mContext).setIntValue("payPrint", id);
                    payNum = id;
                    payPrint.setText("打印" + id + "联");
                    numPicker.dismiss();
                    break;
                case "take":
                    PreferenceHelper.getInstance(mContext).setIntValue("takePrint", id);
                    takeNum = id;
                    takePrint.setText("打印" + id + "联");
                    numPicker.dismiss();
                    break;
                case "recharge":
                    PreferenceHelper.getInstance(mContext).setIntValue("rechargePrint", id);
                    rechargeNum = id;
                    rechargePrint.setText("打印" + id + "联");
                    numPicker.dismiss();
                    break;
                case "xgoods":
                    PreferenceHelper.getInstance(mContext).setIntValue("xgoodsPrint", id);
                    xgoodsNum = id;
                    xgoodsPrint.setText("打印" + id + "联");
                    numPicker.dismiss();
                    break;
            }
        });
        // Cancelling just closes the picker; no count changes.
        numPicker.setOnCancelListener(() -> numPicker.dismiss());
    }

    /**
     * 搜索当前已绑定蓝牙设备
     */
    private void doDiscovery(boolean reconnect) {
        // Cleared on the calling thread before the worker starts, so bonded devices from an
        // earlier search are not kept.
        items.clear();
        thread = new Thread(() -> {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Added on the main thread, like the receiver's, so the list view is told and a
                    // device listed by an overlapping search or broadcast is not listed twice.
                    runOnUiThread(() -> {
                        if (!items.contains(device)) {
                            items.add(device);
                        }
                        mMyBluetoothAdapter.notifyDataSetChanged();
                    });
                    // Every bonded device whose name equals the saved name gets a connect call, in
                    // the set's iteration order.
                    if (reconnect) {
                        autoConnect(device.getAddress());
                    }
                }
            }
            // Reconnect with no bonded device of the saved name: nothing connects, so the
            // connecting dialog is closed here.
            if (reconnect && BluetoothService.mService.getState() < 2) {
                runOnUiThread(() -> mProgressDialog.hide());
            }
        });
        thread.start();
        // Tells the list about the clear at once, before the worker posts any devices.
        mMyBluetoothAdapter.notifyDataSetChanged();
        // If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * 判断是否有同名蓝牙，我用的是先连接过的蓝牙
     */
    private void autoConnect(String address) {
        BluetoothDevice btDev = mBluetoothAdapter.getRemoteDevice(address);
        try {
            if (btDev.getBondState() == BluetoothDevice.BOND_BONDED && btDev.getName().equals(PreferenceHelper.getInstance(this).getStringValue("BlueName"))) {
                BluetoothService.mService.connect(btDev);
                // Recording the name lets the handler save and show it when state 3 arrives.
                blue_Name = btDev.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载蓝牙进度条
     */
    private void initProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, 0);
        }
        mProgressDialog.setMessage("正在连接蓝牙...");
        mProgressDialog.setTitle(null);
        mProgressDialog.show();
    }

    /**
     * The on-click listener for all devices in the ListViews
     * 给列表添加点击处理
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        device = items.get(position);
        int type = device.getBluetoothClass().getMajorDeviceClass();
        Log.e(TAG, "onItemClick: " + type);
        if (type == BluetoothClass.Device.Major.COMPUTER || type == BluetoothClass.Device.Major.PHONE) {
            Toast.makeText(mContext, "该设备不是蓝牙打印机哦！", Toast.LENGTH_SHORT).show();
        } else {
            initProgressDialog();
            // Discovery is cancelled before connecting, since discovery slows Bluetooth
            // connections.
            mBluetoothAdapter.cancelDiscovery();
            BluetoothService.mService.connect(device);// 去连接指定的蓝牙
        }
        // Set in both branches, but saved only if the handler later reports state 3.
        blue_Name = device.getName();
    }

    /**
     * 权限请求结果交给PermissionGen处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passing the result to PermissionGen lets it call the annotated success or failure method
        // for the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = REQUEST_CODE_GPS)
    public void grantSuccess4Gps() {

    }

    @PermissionFail(requestCode = REQUEST_CODE_GPS)
    public void grantFail4Gps() {
        Toast.makeText(this, "请允许获取定位权限", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only calls super, so the answer to the Bluetooth enable request (code 10) changes nothing
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 停止搜索:由于搜索设备会消耗大量资源，要保证停止了搜索
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so a dialog left showing does not outlive the window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Make sure we're not doing discovery anymore
        if (null != mBluetoothAdapter) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners:注销广播监听
        if (null != mReceiver && isRegister) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * 返回事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the screen when the toolbar's home arrow is pressed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 做开关
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.open_blue:
                if (isChecked) {
                    // After switching off sets mService to null, switching on again calls
                    // register(), which gets a service with this handler and registers the
                    // receiver again.
                    if (BluetoothService.mService == null) {
                        register();
                    }
                    doDiscovery(false);// 搜索设备
                    //加载进度条
                    progressBar.setVisibility(View.VISIBLE);
                    //显示列表
                    mListView.setVisibility(View.VISIBLE);
                    //提示打印布局，没有打开之前显示
                    lin_tishi.setVisibility(View.VISIBLE);
                    blue_close_tishi.setText("关闭后，将无法使用打印功能");
                } else {
                    // Stops the shared service and clears it, and stores "open" false, so the next
                    // onCreate shows the closed layout.
                    BluetoothService.mService.stop();
                    BluetoothService.mService = null;
                    //关闭进度条
                    progressBar.setVisibility(View.GONE);
                    PreferenceHelper.getInstance(mContext).setBooleanValue("open",false);
                    //下面提示关闭蓝牙打印布局
                    re_layout.setVisibility(View.GONE);
                    lin_print.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    lin_tishi.setVisibility(View.GONE);
                    rButton.setVisibility(View.GONE);
                    blue_close_tishi.setText("开启后，可打印收款、充值、外卖小票");
                }
                break;
            case R.id.blue_waimai_open:
                if (isChecked) {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("Takeoutfood",true);
                    takePrint.setVisibility(View.VISIBLE);
                    takePrint.setText("打印" + takeNum + "联");
                } else {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("Takeoutfood",false);
                    takePrint.setVisibility(View.GONE);
                }
                break;
            case R.id.blue_recharge_open:
                if (isChecked) {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("rechargeTicket",true);
                    rechargePrint.setVisibility(View.VISIBLE);
                    rechargePrint.setText("打印" + rechargeNum + "联");
                } else {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("rechargeTicket",false);
                    rechargePrint.setVisibility(View.GONE);
                }
                break;
            case R.id.blue_xgoods_open:
                if (isChecked) {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("xgoodsTicket",true);
                    xgoodsPrint.setVisibility(View.VISIBLE);
                    xgoodsPrint.setText("打印" + xgoodsNum + "联");
                } else {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("xgoodsTicket",false);
                    xgoodsPrint.setVisibility(View.GONE);
                }
                break;
            case R.id.blue_xiaopiao_open:
                if (isChecked) {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("Smallticket",true);
                    payPrint.setVisibility(View.VISIBLE);
                    payPrint.setText("打印" + payNum + "联");
                } else {
                    PreferenceHelper.getInstance(mContext).setBooleanValue("Smallticket",false);
                    payPrint.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 控件点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blue_back:
                finish();
                break;

            case R.id.blue_printtest:
                new Dialogs(mContext, R.style.dialog, "确定打印测试小票?",
                        (messageDialog, confirm) -> {
                            if (confirm) {
                                // Prints a test receipt through the shared service, whatever its
                                // current state.
                                PrintTools.printTest(BluetoothService.mService);
                                messageDialog.dismiss();
                            } else {
                                messageDialog.cancel();
                            }
                        }).setDetermine("确  定").show();
                break;
            case R.id.blue_testing:
                // Clears the shared reference before register() fetches the service again through
                // getInstance, then shows the device list for a new choice.
                BluetoothService.mService = null;
                register();
                doDiscovery(false);// 搜索设备
                //加载进度条
                progressBar.setVisibility(View.VISIBLE);
                re_layout.setVisibility(View.GONE);
                lin_print.setVisibility(View.GONE);
                rButton.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                lin_tishi.setVisibility(View.VISIBLE);
                break;
            case R.id.pay_print:
                type = "pay";
                // The picker is preset from the stored count minus one before it opens; its
                // confirm callback then uses type to store the new value.
                numPicker.selecNum(payNum - 1);
                numPicker.show();
                break;
            case R.id.recharge_print:
                type = "recharge";
                numPicker.selecNum(rechargeNum - 1);
                numPicker.show();
                break;
            case R.id.reconnect_button:
                // Shows the connecting dialog, then runs a search with reconnect true, so
                // autoConnect connects the bonded device with the saved name. If none matches, the
                // worker thread closes the dialog.
                register();
                initProgressDialog();
                doDiscovery(true);
                break;
            case R.id.take_print:
                type = "take";
                numPicker.selecNum(takeNum - 1);
                numPicker.show();
                break;
            case R.id.xgoods_print:
                type = "xgoods";
                numPicker.selecNum(xgoodsNum - 1);
                numPicker.show();
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Hides the inline spinner, since the pull-to-refresh indicator shows progress instead.
        progressBar.setVisibility(View.GONE);
        // The list is emptied before the search starts. Refreshing stops when the receiver gets
        // its first ACTION_FOUND or the search finishes.
        items.clear();
        mRefresh.setRefreshing(true);
        mRefresh.setColorSchemeResources(R.color.zhuse);
        doDiscovery(false);// 开始搜索
    }


}//end of class BluetoothActivity
