/*
 * Collects a prepaid card's operator, face value, number and password, and hands them back to the
 * calling activity as a result. onCreate resolves every view by resource name, preselects the
 * operator tab that AppUtils reports, and attaches the matching PriceAdapter to the price spinner.
 * Tab clicks in onClick and spinner selections in createList's listener keep ppcTypeIndex and
 * priceIndex current. onPayClicked reads both values to check input lengths and to pick the price.
 * A valid entry finishes with RESULT_OK and extras, and the back button finishes with
 * RESULT_CANCELED.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetix.qfsdk.common.OperatorTypes;
import com.selmetix.qfsdk.utils.AppUtils;

public class QFPrepaidCardActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Holds an OperatorTypes value that is used directly as an index into ppc_no_lengths and
     * ppc_pwd_lengths, so it must stay within 0..2. It stays 0 if onCreate sees an operator type
     * that none of its cases match.
     */
    private int ppcTypeIndex = 0;
    /**
     * Position chosen in the price spinner. onPayClicked reads it from cmccPrices when the type is
     * CMCC and from cucc_ctccPrices otherwise.
     */
    private int priceIndex = 0;

    /**
     * Face values per operator. The unit comes from the 元 suffix that PriceAdapter appends.
     */
    private int cmccPrices[] = {10, 20, 30, 50, 100, 300};
    private int cucc_ctccPrices[] = {20, 30, 50, 100};

    /**
     * Required trimmed lengths of the card number and password, indexed by ppcTypeIndex. Entry i
     * of both arrays belongs to the same operator type.
     */
    private int ppc_no_lengths[] = {17, 15, 19};
    private int ppc_pwd_lengths[] = {18, 19, 18};

    private EditText ppcNo;
    private EditText ppcPwd;
    private LinearLayout ll_ppc_no;
    private LinearLayout ll_ppc_pwd;

    private TextView text_cmcc;
    private TextView text_cucc;
    private TextView text_ctcc;

    Spinner priceSpinner = null;
    private int SelectPrice;
    /**
     * Both adapters are built once and swapped into the spinner on tab changes. CUCC and CTCC
     * share one adapter because they offer the same prices.
     */
    private PriceAdapter Adapter_cmcc;
    private PriceAdapter Adapter_cucc_ctcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 全屏,并去除标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because requesting a window feature after content
        // has been added throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 设置竖屏
        if (getIntent().getBooleanExtra("isPortrait", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // 设置横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Layouts, ids, strings and drawables are all found by name through getResId, so a renamed
        // resource yields 0 and fails at runtime rather than at build time.
        setContentView(getResId("layout", "qf_prepaid_card"));

        text_cmcc = (TextView) findViewById(getResId("id", "text_cmcc"));
        text_cmcc.setOnClickListener(this);

        text_cucc = (TextView) findViewById(getResId("id", "text_cucc"));
        text_cucc.setOnClickListener(this);

        text_ctcc = (TextView) findViewById(getResId("id", "text_ctcc"));
        text_ctcc.setOnClickListener(this);

        priceSpinner = (Spinner) findViewById(getResId("id", "launchrepair_spinner1"));
        // createList installs a CMCC adapter and the selection listener. The operator switch below
        // then replaces the adapter to match the detected operator.
        createList();

        ll_ppc_no = (LinearLayout) findViewById(getResId("id", "ll_ppc_no"));

        ll_ppc_pwd = (LinearLayout) findViewById(getResId("id", "ll_ppc_pwd"));

        ppcNo = (EditText) findViewById(getResId("id", "qf_ppc_no"));
        ppcNo.setOnClickListener(this);
        ppcNo.setOnEditorActionListener(this);

        ppcPwd = (EditText) findViewById(getResId("id", "qf_ppc_pwd"));
        ppcPwd.setOnClickListener(this);
        ppcPwd.setOnEditorActionListener(this);

        Adapter_cmcc = new PriceAdapter(this, cmccPrices);
        Adapter_cucc_ctcc = new PriceAdapter(this, cucc_ctccPrices);

        // Preselects the tab and price list for the operator AppUtils reports, mirroring the tab
        // branches of onClick. Example: CUCC selects text_cucc and the four-entry list {20, 30,
        // 50, 100}.
        int optype = AppUtils.getOperatorType(this);
        getString(getResId("string", "qf_yuan"));
        switch (optype) {
            case OperatorTypes.CMCC:
                text_cmcc.setSelected(true);
                text_cucc.setSelected(false);
                text_ctcc.setSelected(false);
                priceSpinner.setAdapter(Adapter_cmcc);
                ppcTypeIndex = optype;
                break;
            case OperatorTypes.CUCC:
                text_cucc.setSelected(true);
                text_cmcc.setSelected(false);
                text_ctcc.setSelected(false);
                priceSpinner.setAdapter(Adapter_cucc_ctcc);
                ppcTypeIndex = optype;
                break;
            case OperatorTypes.CTCC:
                text_ctcc.setSelected(true);
                text_cucc.setSelected(false);
                text_cmcc.setSelected(false);
                priceSpinner.setAdapter(Adapter_cucc_ctcc);
                ppcTypeIndex = optype;
                break;
        }

        //设置默认的面值
        adjustDefaultPriceWithType();
    }

    /**
     * Every type falls into default, so priceIndex resets to 0. That is the first face value of
     * whichever list is active: 10 for CMCC, 20 otherwise.
     */
    private void adjustDefaultPriceWithType() {
        getString(getResId("string", "qf_yuan"));
        switch (ppcTypeIndex) {
            default:
                priceIndex = 0;
                break;
        }
    }

    /**
     * Takes a View so it fits the signature an XML onClick attribute requires. It opens that
     * view's context menu.
     */
    public void onPPCTypeClicked(View v) {
        this.openContextMenu(v);
    }

    public void onPPCPriceClicked(View v) {
        this.openContextMenu(v);
    }

    public void onBackClicked(View v) {
        // No result Intent is attached, so the caller gets RESULT_CANCELED with null data.
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Checks run in this order: number empty, number length, password empty, password length. The
     * first failure focuses that field, shows a toast and returns without setting a result.
     * Example: with ppcTypeIndex 1, a 15-character number and a 19-character password pass.
     */
    public void onPayClicked(View v) {
        if (ppcNo.getText().toString().trim().length() == 0) {
            ppcNo.requestFocus();
            // This makeText overload takes a string resource id from getResId rather than literal
            // text.
            Toast.makeText(QFPrepaidCardActivity.this, getResId("string", "qf_msg_empty_ppc_no"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The length check uses trimmed text, and the trimmed text is what gets returned below.
        if (ppcNo.getText().toString().trim().length() != ppc_no_lengths[ppcTypeIndex]) {
            ppcNo.requestFocus();
            Toast.makeText(QFPrepaidCardActivity.this, getResId("string", "qf_msg_wrong_ppc_no"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (ppcPwd.getText().toString().trim().length() == 0) {
            Toast.makeText(QFPrepaidCardActivity.this, getResId("string", "qf_msg_empty_ppc_pwd"), Toast.LENGTH_SHORT).show();
            ppcPwd.requestFocus();
            return;
        }

        if (ppcPwd.getText().toString().trim().length() != ppc_pwd_lengths[ppcTypeIndex]) {
            ppcPwd.requestFocus();
            Toast.makeText(QFPrepaidCardActivity.this, getResId("string", "qf_msg_wrong_ppc_pwd"), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("ppc_type", ppcTypeIndex);
        // The price comes from the list matching the type. For example, priceIndex 3 gives 50 for
        // CMCC and 100 for CUCC or CTCC.
        intent.putExtra("ppc_price", ppcTypeIndex == OperatorTypes.CMCC ? cmccPrices[priceIndex] : cucc_ctccPrices[priceIndex]);
        intent.putExtra("ppc_no", ppcNo.getText().toString().trim());
        intent.putExtra("ppc_pwd", ppcPwd.getText().toString().trim());
        // tradeid is copied from the launching Intent, or is null if that Intent had none.
        intent.putExtra("tradeid", getIntent().getStringExtra("tradeid"));

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {

        // Ids come from getResId at runtime rather than from compile-time constants, so they are
        // compared with an if chain instead of a switch.
        int id = view.getId();
        if (id == getResId("id", "text_cmcc")) {
            text_cmcc.setSelected(true);
            text_cucc.setSelected(false);
            text_ctcc.setSelected(false);
            // Each tab branch marks only its own tab selected, sets the type and swaps the
            // adapter. priceIndex changes only when the spinner listener reports a selection.
            ppcTypeIndex = OperatorTypes.CMCC;
            priceSpinner.setAdapter(Adapter_cmcc);
        } else if (id == getResId("id", "text_cucc")) {
            text_cucc.setSelected(true);
            text_cmcc.setSelected(false);
            text_ctcc.setSelected(false);
            ppcTypeIndex = OperatorTypes.CUCC;
            priceSpinner.setAdapter(Adapter_cucc_ctcc);
        } else if (id == getResId("id", "text_ctcc")) {
            text_ctcc.setSelected(true);
            text_cucc.setSelected(false);
            text_cmcc.setSelected(false);
            ppcTypeIndex = OperatorTypes.CTCC;
            priceSpinner.setAdapter(Adapter_cucc_ctcc);
        } else if (id == getResId("id", "qf_ppc_no")) {
            // A field click moves the focus background: the clicked field's container gets
            // qf_bg_edit_focus, and the other reverts to qf_bg_editbox.
            ll_ppc_no.setBackgroundResource(getResId("drawable", "qf_bg_edit_focus"));
            ll_ppc_pwd.setBackgroundResource(getResId("drawable", "qf_bg_editbox"));
        } else if (id == getResId("id", "qf_ppc_pwd")) {
            ll_ppc_pwd.setBackgroundResource(getResId("drawable", "qf_bg_edit_focus"));
            ll_ppc_no.setBackgroundResource(getResId("drawable", "qf_bg_editbox"));
        }
    }

    /**
     * Called once from onCreate. The adapter set here is replaced by the operator switch that
     * follows, but the listener stays for every adapter attached later.
     */
    private void createList() {
        priceSpinner = (Spinner) findViewById(getResId("id", "launchrepair_spinner1"));
        PriceAdapter adapter = new PriceAdapter(QFPrepaidCardActivity.this, cmccPrices);
        priceSpinner.setAdapter(adapter);
        priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // imageView1 becomes visible once any price is chosen.
                ImageView image1 = (ImageView) findViewById(getResId("id", "imageView1"));
                image1.setVisibility(View.VISIBLE);
                // The stored position is mapped back to a price in onPayClicked, through the array
                // for the current type.
                priceIndex = position;
                // getItem returns the boxed int, so this cast holds for PriceAdapter.
                SelectPrice = (Integer) parent.getItemAtPosition(position);
                Log.d("SelectPrice", String.valueOf(SelectPrice));
                ImageView image3 = (ImageView) findViewById(getResId("id", "imageView1"));
                image3.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * A non-static inner class, so getView can call the activity's getResId. It shows an int array
     * as spinner rows.
     */
    public class PriceAdapter extends BaseAdapter {

        private int[] mList;
        private Context mContext;

        public PriceAdapter(Context pContext, int[] pList) {
            mContext = pContext;
            mList = pList;

        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            // The int is autoboxed to Integer, which the selection listener casts back.
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // A new spinnerlist row is inflated on each call, with no parent attached.
            convertView = inflater.inflate(getResId("layout", "spinnerlist"), null);
            if (convertView != null) {

                TextView text = (TextView) convertView.findViewById(getResId("id", "textView1"));
                // Example: the value 30 is shown as 30元.
                text.setText(mList[position] + "元");
            }

            return convertView;
        }

    }

    private int getResId(String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists in the running
        // app's package.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every action returns false, so the system's default handling of the IME action still
        // runs.
        switch (actionId) {
            default:
                return false;
        }
    }


}
