/*
 * Shows one account's profile as a form, lets the user edit it along with its avatar, role and
 * access groups, and sends the changes back. On a fresh start, three requests run in a chain:
 * account info, then roles, then access groups. Each result fills its part of the form, and a
 * per-field access code hides or disables fields. The Save button packs the form into an
 * AccountInfo. In activation mode it submits it and asks for a PIN before moving to LoginActivity;
 * otherwise it saves it, then uploads or deletes the avatar, then finishes. Loaded results are
 * kept as JSON in the saved state, so recreating the activity rebuilds the form without any
 * network calls.
 */
package com.bratevik.carecontrol.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.CcRequestListener;
import com.bratevik.carecontrol.io.model.AccountAccessGroup;
import com.bratevik.carecontrol.io.model.AccountAccessGroups;
import com.bratevik.carecontrol.io.model.AccountFieldsAccess;
import com.bratevik.carecontrol.io.model.AccountInfo;
import com.bratevik.carecontrol.io.model.AccountInfoResult;
import com.bratevik.carecontrol.io.model.AccountRole;
import com.bratevik.carecontrol.io.model.AccountRoles;
import com.bratevik.carecontrol.io.model.Password;
import com.bratevik.carecontrol.io.request.AccountAccessGroupsRequest;
import com.bratevik.carecontrol.io.request.AccountInfoRequest;
import com.bratevik.carecontrol.io.request.AccountRolesRequest;
import com.bratevik.carecontrol.io.request.DeleteAvatarRequest;
import com.bratevik.carecontrol.io.request.PinRequest;
import com.bratevik.carecontrol.io.request.SendAccountInfoRequest;
import com.bratevik.carecontrol.io.request.SendActivationInfoRequest;
import com.bratevik.carecontrol.io.request.UploadAvatarRequest;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.ui.fragment.ProgressDialogFragment;
import com.bratevik.carecontrol.ui.widget.MainLayout;
import com.bratevik.carecontrol.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import retrofit.client.Response;

import timber.log.Timber;

public class AccountInfoActivity extends UserActionsActivity {

    /**
     * Bundle keys for the Gson JSON of the loaded info, roles and access groups, written in
     * onSaveInstanceState and read back in onCreate.
     */
    public static final String KEY_ACCOUNT_INFO = "account_info";
    public static final String KEY_ROLES = "roles";
    public static final String KEY_ACCESS_GROUPS = "groups";

    /**
     * Hint colour applied to every required field when activation-mode validation fails.
     */
    private static final int REQUIRED_FIELD_HINT_COLOR = Color.RED;

    /**
     * Intent extras: the token is passed to every account request, and the activation flag picks
     * which save path the Save button takes.
     */
    public static final String EXTRA_ACCOUNT_TOKEN = "account_token";
    public static final String EXTRA_ACTIVATION = "activation";

    private TableLayout mTableLayout;

    private ImageView mAvatarView;
    private Button mChooseAvatarButton;
    private Button mDeleteAvatarButton;

    private TextView mLoginText;
    private Spinner mRoleSpinner;
    private Button mAddGroupButton;

    private TextView mFirstNameText;
    private TextView mLastNameText;
    private TextView mEmailText;
    private EditText mProviderText;
    private EditText mEmployeeText;
    private EditText mDepartmentText;
    private EditText mProtocolText;
    private EditText mPositionText;
    private EditText mOfficePhoneText;
    private EditText mMobilePhoneText;
    private EditText mProfDegreeText;
    private EditText mTrainingText;
    private EditText mPasswordFirstText;
    private EditText mPasswordSecondText;
    private EditText mPinPeriodText;

    /**
     * Inflated access-group rows in the order they were added. packAccountInfo reads the group ids
     * from them in this order, and each delete button searches this list by tag.
     */
    private ArrayList<View> mGroupViewList = new ArrayList<>();
    /**
     * Row counter used as a tag to pair each access-group row with its delete button; it only
     * grows, so tags are never reused during the activity's life.
     */
    private long mNextGroupRowId;

    /**
     * Set only by a successful info request or by restored state; processAccountRoles and
     * processAccessGroups return early while it is null.
     */
    private AccountInfoResult mAccountInfoResult;

    private String mAccountToken;
    private ProgressDialogFragment mProgressFragment;
    /**
     * Owns the background requests; it is started in onStart and stopped in onStop, so requests
     * run only while the activity is visible.
     */
    private SpiceManager mSpiceManager = new SpiceManager(ApiService.class);
    /**
     * Both start empty, so a state save skips them, and after a restore the adapters are built on
     * empty lists unless the lists had been loaded.
     */
    private AccountRoles mRoles = new AccountRoles();
    private AccountAccessGroups mAccessGroups = new AccountAccessGroups();
    private Picasso mPicasso;
    /**
     * Pending avatar change: empty or null means no change, the DELETE marker means delete on
     * save, and any other value is a local file path to upload on save.
     */
    private String mAvatarPath;

    private static final int SELECT_PHOTO = 100;
    /**
     * Marker stored in mAvatarPath instead of a path; sendAccountInfo compares against it to
     * choose deletion over upload.
     */
    private static final String DELETE = "DELETE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state holds the account info, and possibly roles and groups, as JSON; when
        // the info is present the network chain below is skipped.
        if (savedInstanceState != null) {
            mAccountInfoResult = new Gson().fromJson(savedInstanceState.getString(KEY_ACCOUNT_INFO), AccountInfoResult.class);

            String roles = savedInstanceState.getString(KEY_ROLES);
            if (!TextUtils.isEmpty(roles)) {
                mRoles = new Gson().fromJson(roles, AccountRoles.class);
            }
            String accessGroups = savedInstanceState.getString(KEY_ACCESS_GROUPS);
            if (!TextUtils.isEmpty(accessGroups)) {
                mAccessGroups = new Gson().fromJson(accessGroups, AccountAccessGroups.class);
            }
        }

        // Read before initViews so that the click handlers and every request that follows use the
        // same token.
        mAccountToken = getIntent().getStringExtra(EXTRA_ACCOUNT_TOKEN);

        setContentView(R.layout.activity_account_info);

        mPicasso = Picasso.with(this);

        // Views must be bound before any process* call below, since those write into the fields
        // set here.
        initViews();

        // Without saved info, load everything over the network; otherwise reveal the content at
        // once and replay the three processing steps in the same order the request chain uses.
        if (mAccountInfoResult == null) {
            requestData();
        } else {
            View layoutContent = findViewById(R.id.layout_content);
            if (layoutContent != null) {
                layoutContent.setVisibility(View.VISIBLE);
            }

            processAccountInfoResult(mAccountInfoResult);
            processAccountRoles(mRoles);
            processAccessGroups(mAccessGroups);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Roles and groups are saved only when non-empty, so onCreate sees an empty string for
        // them and keeps its empty defaults.
        super.onSaveInstanceState(outState);
        if (mAccountInfoResult != null) {
            outState.putString(KEY_ACCOUNT_INFO, new Gson().toJson(mAccountInfoResult));
        }
        if (mRoles.size() > 0) {
            outState.putString(KEY_ROLES, new Gson().toJson(mRoles));
        }
        if (mAccessGroups.size() > 0) {
            outState.putString(KEY_ACCESS_GROUPS, new Gson().toJson(mAccessGroups));
        }
    }

    @Override
    protected void onLogoutTimeoutExpired() {
        finish();
    }

    @Override
    @NonNull
    protected MainLayout getMainLayout() {
        return (MainLayout) findViewById(R.id.layout_main);
    }

    @Override
    protected void onStart() {
        // The request manager starts before the base class's onStart, so it is ready for any
        // request made during or after it.
        mSpiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Detaches the user-activity listener from the main layout before stopping; the instanceof
        // check also covers a missing view.
        View v = findViewById(R.id.layout_main);
        if (v instanceof MainLayout)
            ((MainLayout) v).removeUserActivityListener();

        super.onStop();
        // Stopping only a started manager avoids calling shouldStop on one that never began.
        if (mSpiceManager.isStarted())
            mSpiceManager.shouldStop();
    }

    private void initViews() {
        mTableLayout = (TableLayout) findViewById(R.id.table_content);
        mAvatarView = (ImageView) findViewById(R.id.image_avatar);
        mChooseAvatarButton = (Button) findViewById(R.id.btn_choose_avatar);
        // Opens the system picker for any image type; the chosen image comes back in
        // onActivityResult under SELECT_PHOTO.
        mChooseAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });
        mDeleteAvatarButton = (Button) findViewById(R.id.btn_delete_avatar);
        // Only marks the avatar for deletion and shows the default picture; the server is not
        // contacted until Save succeeds in sendAccountInfo.
        mDeleteAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAvatarPath = DELETE;
                mPicasso.load(R.drawable.ic_default_avatar).skipMemoryCache().into(mAvatarView);
            }
        });
        mLoginText = (TextView) findViewById(R.id.text_login);
        mRoleSpinner = (Spinner) findViewById(R.id.spinner_role);
        mAddGroupButton = (Button) findViewById(R.id.btn_add_access_group);
        mAddGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAccessGroup();
            }
        });
        mFirstNameText = (TextView) findViewById(R.id.text_first_name);
        mLastNameText = (TextView) findViewById(R.id.text_last_name);
        mEmailText = (TextView) findViewById(R.id.text_email);
        mProviderText = (EditText) findViewById(R.id.etext_provider_id);
        mEmployeeText = (EditText) findViewById(R.id.etext_employee);
        mDepartmentText = (EditText) findViewById(R.id.etext_department);
        mProtocolText = (EditText) findViewById(R.id.etext_protocol);
        mPositionText = (EditText) findViewById(R.id.etext_position);
        mOfficePhoneText = (EditText) findViewById(R.id.etext_office_phone);
        mMobilePhoneText = (EditText) findViewById(R.id.etext_mobile_phone);
        mProfDegreeText = (EditText) findViewById(R.id.etext_prof_degree);
        mTrainingText = (EditText) findViewById(R.id.etext_training);
        mPasswordFirstText = (EditText) findViewById(R.id.etext_password_1);
        mPasswordSecondText = (EditText) findViewById(R.id.etext_password_2);
        mPinPeriodText = (EditText) findViewById(R.id.etext_pin_period);

        // Save checks the required fields only in activation mode, and checks password equality in
        // both modes. Both passwords empty counts as matching, so a normal edit can be saved
        // without changing the password.
        View v = findViewById(R.id.btn_save);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean activation = getIntent().getBooleanExtra(EXTRA_ACTIVATION, false);
                    if (activation && !verifyFields()) {
                        highlightRequiredFields();
                        Utils.showInUIThread(R.string.msg_fill_all_fields, Toast.LENGTH_SHORT);
                        return;
                    }

                    if (verifyPassword()) {
                        AccountInfo info = packAccountInfo();
                        if (activation) {
                            sendActivationInfo(info);
                        } else {
                            sendAccountInfo(info);
                        }
                    } else {
                        Utils.showInUIThread(R.string.msg_passwords_dont_match, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the photo picker result is handled. When the picker returns no URI the path stays
        // as it was, but the image view is still reloaded.
        switch(requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        mAvatarPath =  Utils.getPath(this, imageUri);
                    }
                    // Resizes to the image view's current pixel size and keeps the aspect ratio
                    // with centerInside.
                    mPicasso.load(imageUri).resize(mAvatarView.getWidth(), mAvatarView.getHeight()).centerInside().into(mAvatarView);
                }
        }
    }

    private void setData(AccountInfo info) {
        mLoginText.setText(info.getLogin());
        mFirstNameText.setText(info.getFirstName());
        mLastNameText.setText(info.getLastName());
        mEmailText.setText(info.getEmail());
        mProviderText.setText(info.getProviderId());
        mEmployeeText.setText(info.getEmployeeNum());
        mDepartmentText.setText(info.getDepartment());
        mProtocolText.setText(info.getProtocolGroup());
        mPositionText.setText(info.getPosition());
        mOfficePhoneText.setText(info.getOfficePhone());
        mMobilePhoneText.setText(info.getMobilePhone());
        mProfDegreeText.setText(info.getProfDegree());
        mTrainingText.setText(info.getTrainingLevel());
        // The numeric PIN period is turned into text here; packAccountInfo parses it back when
        // saving.
        mPinPeriodText.setText(Integer.toString(info.getPinPeriod()));

        // The remote avatar loads only when a URL is given, skipping the memory cache so a
        // recently changed picture is fetched again. Otherwise the layout's default image stays.
        String url = info.getAvatar();
        if (!TextUtils.isEmpty(url)) {
            // Target size comes from dimension resources, not from the view, because the view may
            // not be measured yet when this runs.
            int w = getResources().getDimensionPixelSize(R.dimen.avatar_width);
            int h = getResources().getDimensionPixelSize(R.dimen.avatar_height);

            mPicasso.load(url).placeholder(R.drawable.ic_default_avatar).skipMemoryCache().resize(w, h).centerInside().into(mAvatarView);
        }
    }

    /**
     * First step of the load chain. The roles request is started from onAnyResult rather than
     * onSuccessResult, so the chain does not depend on this call succeeding.
     */
    private void requestData() {
        mSpiceManager.execute(new AccountInfoRequest(mAccountToken), new CcRequestListener<AccountInfoResult>(AccountInfoActivity.this) {

            @Override
            protected void onAnyResult() {
                requestAccountRoles();
            }

            @Override
            protected void onSuccessResult(AccountInfoResult result) {
                mAccountInfoResult = result;
                processAccountInfoResult(mAccountInfoResult);
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
        // The loading dialog opens after the request is queued and is closed only by the last link
        // of the chain, in requestAccountAccessGroups.
        showProgress(R.string.loading);
    }

    /**
     * Second step: stores and shows the roles, then starts the access-group request from
     * onAnyResult.
     */
    private void requestAccountRoles() {
        mSpiceManager.execute(new AccountRolesRequest(mAccountToken), new CcRequestListener<AccountRoles>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
                requestAccountAccessGroups();
            }

            @Override
            protected void onSuccessResult(AccountRoles result) {
                mRoles = result;
                processAccountRoles(mRoles);
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
    }

    /**
     * Last step: closes the loading dialog and reveals the form. Group rows are built only here,
     * since both the account info and the group list are needed to build them.
     */
    private void requestAccountAccessGroups() {
        mSpiceManager.execute(new AccountAccessGroupsRequest(mAccountToken), new CcRequestListener<AccountAccessGroups>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
                hideProgress();

                View layoutContent = findViewById(R.id.layout_content);
                if (layoutContent != null) {
                    layoutContent.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onSuccessResult(AccountAccessGroups result) {
                mAccessGroups = result;
                processAccessGroups(mAccessGroups);
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
    }

    /**
     * Access codes are applied before the data, so fields that are hidden or disabled are filled
     * all the same.
     */
    private void processAccountInfoResult(AccountInfoResult result) {
        setFieldsAccess(result.getFieldsAccess());
        setData(result.getInfo());
    }

    /**
     * The adapter's item id is the role id, not the list position. packAccountInfo relies on this
     * when it reads getSelectedItemId. Reads mAccountInfoResult for the selection, which is skipped
     * when that is not set.
     */
    private void processAccountRoles(AccountRoles roles) {
        // A subclass overriding getItemId so that the spinner's selected item id is the server's
        // role id.
        ArrayAdapter<AccountRole> roleArrayAdapter = new ArrayAdapter<AccountRole>(this, R.layout.account_info_spinner_item, roles) {
            @Override
            public long getItemId(int position) {
                return getItem(position).getId();
            }
        };
        roleArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRoleSpinner.setAdapter(roleArrayAdapter);
        // Example: with role ids 2, 5 and 9 and an account role of 5, the loop selects position 1.
        // The loop does not break, so if ids repeat, the last match wins.
        if (mAccountInfoResult == null) return;
        int role = mAccountInfoResult.getInfo().getRole();
        for (int i=0; i<roles.size(); i++) {
            if (roles.get(i).getId() == role) {
                mRoleSpinner.setSelection(i);
            }
        }
    }

    /**
     * The loop adds one row per group id of the account, each preselected on the matching entry of
     * mAccessGroups. Group ids not found in that list produce no row.
     */
    private void processAccessGroups(AccountAccessGroups groups) {
        if (mAccountInfoResult == null) return;
        // Add rows of access for every group of current account
        int[] userGroups = mAccountInfoResult.getInfo().getGroups();
        for (int i=0; i<userGroups.length; i++) {
            addAccessGroup(userGroups[i]);
        }

        // The single groups access code applies to the add button's row and to every group row.
        // Code 0 hides the whole row, and code 1 disables the spinner and delete button while the
        // row stays visible.
        int access = mAccountInfoResult.getFieldsAccess().getGroups();

        setFieldAccess(access, findViewById(R.id.btn_add_access_group), R.id.row_add_access_group);

        for (View v : mGroupViewList) {
            setFieldAccess(access, v.findViewById(R.id.spinner), v);
            setFieldAccess(access, v.findViewById(R.id.btn_delete), v);
        }
    }

    /**
     * Maps each access code from the server onto its view. Avatar access drives three views, and
     * password access drives both password fields.
     */
    private void setFieldsAccess(AccountFieldsAccess access) {
        setFieldAccess(access.getAvatar(), mAvatarView, R.id.row_avatar);
        setFieldAccess(access.getAvatar(), mChooseAvatarButton, R.id.row_avatar_buttons);
        setFieldAccess(access.getAvatar(), mDeleteAvatarButton, R.id.row_avatar_buttons);
        setFieldAccess(access.getNpi(), mProviderText, R.id.row_provider_id);
        setFieldAccess(access.getRole(), mRoleSpinner, R.id.row_role);
        setFieldAccess(access.getFirstName(), mFirstNameText, R.id.text_first_name);
        setFieldAccess(access.getLastName(), mLastNameText, R.id.text_last_name);
        setFieldAccess(access.getEmail(), mEmailText, R.id.row_email);
        setFieldAccess(access.getUsername(), mLoginText, R.id.row_login);
        setFieldAccess(access.getEmployeeNum(), mEmployeeText, R.id.row_employee);
        setFieldAccess(access.getDepartment(), mDepartmentText, R.id.row_department);
        setFieldAccess(access.getProtocolGroup(), mProtocolText, R.id.etext_protocol);
        setFieldAccess(access.getPosition(), mPositionText, R.id.row_position);
        setFieldAccess(access.getOfficePhone(), mOfficePhoneText, R.id.row_office_phone);
        setFieldAccess(access.getProfDegree(), mProfDegreeText, R.id.row_prof_degree);
        setFieldAccess(access.getTrainingLevel(), mTrainingText, R.id.row_training);
        setFieldAccess(access.getPlainPassword(), mPasswordFirstText, R.id.row_password);
        setFieldAccess(access.getPlainPassword(), mPasswordSecondText, R.id.row_password);
        setFieldAccess(access.getMobilePhone(), mMobilePhoneText, R.id.row_mobile_phone);
        setFieldAccess(access.getPinPeriod(), mPinPeriodText, R.id.row_pin_period);
    }

    /**
     * Code 0 hides the view found by viewToHideResId (usually the whole table row), code 1
     * disables the given view, and any other code leaves both untouched. A missing row id is
     * ignored for code 0.
     */
    private void setFieldAccess(int accessCode, View view, int viewToHideResId) {
        switch (accessCode) {
            case 0: {
                View viewToHide = findViewById(viewToHideResId);
                if (viewToHide != null) {
                    viewToHide.setVisibility(View.GONE);
                }
                break;
            }
            case 1: view.setEnabled(false);
                break;
        }
    }

    /**
     * Same mapping for rows that were inflated and are not found by id: code 0 hides the given row
     * view, code 1 disables the control. Unlike the id version, viewToHide must not be null.
     */
    private void setFieldAccess(int accessCode, View view, View viewToHide) {
        switch (accessCode) {
            case 0:
                viewToHide.setVisibility(View.GONE);
                break;
            case 1: view.setEnabled(false);
                break;
        }
    }

    /**
     * Activation path: on success it goes straight on to requestPin and leaves the progress dialog
     * open. requestPin closes it on success, and onFailedResult here closes it on failure.
     */
    private void sendActivationInfo(AccountInfo info) {
        mSpiceManager.execute(new SendActivationInfoRequest(mAccountToken, info), new CcRequestListener<Response>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
            }

            @Override
            protected void onSuccessResult(Response result) {
                requestPin();
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
                hideProgress();
            }
        });
        showProgress(R.string.wait);
    }

    private void sendAccountInfo(AccountInfo info) {
        // The request gets only the packed info and not mAccountToken, unlike every other request
        // in this class.
        mSpiceManager.execute(new SendAccountInfoRequest(info), new CcRequestListener<Response>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
            }

            @Override
            protected void onSuccessResult(Response result) {
                // After the profile is saved, the pending avatar change runs as a separate request
                // that closes the dialog and finishes. With no change, this method closes the
                // dialog and finishes itself.
                if (!TextUtils.isEmpty(mAvatarPath)) {
                    if (DELETE.equals(mAvatarPath)) {
                        deleteAvatar();
                    } else {
                        uploadAvatar(mAvatarPath);
                    }
                } else {
                    hideProgress();
                    Utils.showInUIThread(R.string.msg_account_updated, Toast.LENGTH_SHORT);
                    finish();
                }
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
                hideProgress();
            }
        });
        showProgress(R.string.wait);
    }

    /**
     * Photos with an orientation tag are rotated into a PNG in the external cache, and that file
     * is uploaded instead. For example, a 4000x3000 image tagged 90 degrees is written as
     * 3000x4000. With no rotation, the original path is sent unchanged.
     */
    private void uploadAvatar(String path) {
        FileOutputStream out = null;
        // Temporary file for the rotated image
        final File tmp = new File(getExternalCacheDir(), "avatar");

        // If the temp file cannot be opened, the exception is caught and path still points to the
        // original file, so the unrotated image is uploaded.
        try {
            int degrees = Utils.getImageOrientationDegrees(path);

            if (degrees != 0) {
                Bitmap bmp = BitmapFactory.decodeFile(path);
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                out = new FileOutputStream(tmp);
                // PNG ignores the quality argument, so the rotated image is stored without loss,
                // at the cost of a larger upload.
                rotatedBmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                path = tmp.getPath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed before the upload request starts, so the file is complete when
            // the request reads it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The temp file lives until the request reports back, because the upload reads it in the
        // background.
        mSpiceManager.execute(new UploadAvatarRequest(mAccountToken, path), new CcRequestListener<Response>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
                // Cleaning
                if (tmp.exists()) {
                    tmp.delete();
                }

                hideProgress();
            }

            @Override
            protected void onSuccessResult(Response result) {
                Utils.showInUIThread(R.string.msg_account_updated, Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
    }

    /**
     * Deletes the server-side avatar using the account token; it runs only after the profile save
     * has succeeded.
     */
    private void deleteAvatar() {
        mSpiceManager.execute(new DeleteAvatarRequest(mAccountToken), new CcRequestListener<Response>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
                hideProgress();
            }

            @Override
            protected void onSuccessResult(Response result) {
                Utils.showInUIThread(R.string.msg_account_updated, Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
    }

    /**
     * Final activation step. On success it opens LoginActivity with the login passed in by the
     * caller and force_login set. The password is the newly typed one, or the caller's original
     * one if the field was left empty.
     */
    private void requestPin() {
        mSpiceManager.execute(new PinRequest(mAccountToken), new CcRequestListener<Response>(AccountInfoActivity.this) {
            @Override
            protected void onAnyResult() {
                hideProgress();
            }

            @Override
            protected void onSuccessResult(Response result) {
                Intent intent = new Intent(AccountInfoActivity.this, LoginActivity.class);
                intent.putExtra("login", getIntent().getStringExtra("login"));
                String password = mPasswordFirstText.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    password = getIntent().getStringExtra("password");
                }
                intent.putExtra("password", password);
                intent.putExtra("force_login", true);
                startActivity(intent);
                finish();
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
    }

    /**
     * Exact string comparison, so two empty fields also pass.
     */
    private boolean verifyPassword() {
        return mPasswordFirstText.getText().toString().equals(mPasswordSecondText.getText().toString());
    }

    /**
     * Fourteen required fields; the protocol group and PIN period may be empty. Every field counts
     * as a CharSequence, and empty is judged with TextUtils.isEmpty.
     */
    private boolean verifyFields() {
        return !(TextUtils.isEmpty(mProviderText.getText())
            || TextUtils.isEmpty(mFirstNameText.getText())
            || TextUtils.isEmpty(mLastNameText.getText())
            || TextUtils.isEmpty(mEmailText.getText())
            || TextUtils.isEmpty(mLoginText.getText())
            || TextUtils.isEmpty(mEmployeeText.getText())
            || TextUtils.isEmpty(mDepartmentText.getText())
            || TextUtils.isEmpty(mPositionText.getText())
            || TextUtils.isEmpty(mOfficePhoneText.getText())
            || TextUtils.isEmpty(mMobilePhoneText.getText())
            || TextUtils.isEmpty(mProfDegreeText.getText())
            || TextUtils.isEmpty(mTrainingText.getText())
            || TextUtils.isEmpty(mPasswordFirstText.getText())
            || TextUtils.isEmpty(mPasswordSecondText.getText()));
    }

    /**
     * Colours the hints of the same fourteen fields that verifyFields checks; hints show only in
     * fields that are still empty.
     */
    private void highlightRequiredFields() {
        mProviderText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mFirstNameText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mLastNameText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mEmailText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mLoginText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mEmployeeText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mDepartmentText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mPositionText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mOfficePhoneText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mMobilePhoneText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mProfDegreeText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mTrainingText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mPasswordFirstText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
        mPasswordSecondText.setHintTextColor(REQUIRED_FIELD_HINT_COLOR);
    }

    /**
     * Reads every form field into a new AccountInfo. Role and group values come from
     * getSelectedItemId, which the adapter overrides return as server ids, not positions.
     */
    private AccountInfo packAccountInfo() {
        AccountInfo info = new AccountInfo();

        info.setProviderId(mProviderText.getText().toString());

        info.setLogin(mLoginText.getText().toString());
        info.setRole((int)mRoleSpinner.getSelectedItemId());

        // One id per group row in mGroupViewList order, which is also their order on screen; with
        // no rows an empty array is sent.
        int[] groups = new int[mGroupViewList.size()];
        for (int i=0; i<mGroupViewList.size(); i++) {
            groups[i] = (int)((Spinner)mGroupViewList.get(i).findViewById(R.id.spinner)).getSelectedItemId();
        }
        info.setGroups(groups);

        info.setFirstName(mFirstNameText.getText().toString());
        info.setLastName(mLastNameText.getText().toString());
        info.setEmail(mEmailText.getText().toString());
        info.setEmployeeNum(mEmployeeText.getText().toString());
        info.setDepartment(mDepartmentText.getText().toString());
        info.setProtocolGroup(mProtocolText.getText().toString());
        info.setPosition(mPositionText.getText().toString());
        info.setOfficePhone(mOfficePhoneText.getText().toString());
        info.setMobilePhone(mMobilePhoneText.getText().toString());
        info.setProfDegree(mProfDegreeText.getText().toString());
        info.setTrainingLevel(mTrainingText.getText().toString());
        info.setPassword(new Password(mPasswordFirstText.getText().toString(),
                mPasswordSecondText.getText().toString()));

        // The pin period is sent only when the field is not empty; otherwise the default from new
        // AccountInfo stays. Non-numeric or out-of-range text, such as "99999999999", also keeps
        // the default.
        String sPin = mPinPeriodText.getText().toString();
        try {
            if (!TextUtils.isEmpty(sPin)) info.setPinPeriod(Integer.parseInt(sPin));
        } catch (NumberFormatException e) {
            Timber.e(e, "Invalid pin period");
        }

        return info;
    }

    /**
     * Only one dialog exists at a time: a call while one is showing is ignored and keeps the first
     * message.
     */
    private void showProgress(int msgResId) {
        if (mProgressFragment == null) {
            String message = getString(msgResId);
            mProgressFragment = ProgressDialogFragment.newInstance(message);
            mProgressFragment.show(getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Clearing the field allows the next showProgress to create a new dialog; extra calls do
     * nothing.
     */
    private void hideProgress() {
        if (mProgressFragment != null) {
            mProgressFragment.dismiss();
            mProgressFragment = null;
        }
    }

    /**
     * The tag comes from a counter that is unique per row, and the delete button gets the same tag
     * so it can find its row.
     */
    private Spinner addAccessGroup() {
        // Boxed as a Long so the delete handler's tag equals check compares values and not
        // references.
        Long id = mNextGroupRowId++;
        View line = getLayoutInflater().inflate(R.layout.row_access_group, null);
        line.setTag(id);
        // Each new row goes directly before row_name, pushing it down, so group rows stay in the
        // order they were added.
        int index = mTableLayout.indexOfChild(findViewById(R.id.row_name));
        mTableLayout.addView(line, index);

        Spinner spinner = (Spinner)line.findViewById(R.id.spinner);
        // The adapter shares the mAccessGroups list, and its getItemId returns the group's server
        // id so packAccountInfo can read it.
        ArrayAdapter<AccountAccessGroup> groupArrayAdapter = new ArrayAdapter<AccountAccessGroup>(this, R.layout.account_info_spinner_item, mAccessGroups) {
            @Override
            public long getItemId(int position) {
                return getItem(position).getId();
            }
        };
        groupArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(groupArrayAdapter);
        // A new row starts on the first group; addAccessGroup(int) changes the selection
        // afterwards when it restores an existing group.
        spinner.setSelection(0);

        View delBtn = line.findViewById(R.id.btn_delete);
        delBtn.setTag(id);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                Iterator<View> iter = mGroupViewList.iterator();
                while (iter.hasNext()) {
                    View viewToDelete = iter.next();
                    // Tags are unique, so this removes exactly one row, both from the table and
                    // from mGroupViewList, keeping the two in step.
                    if (tag.equals(viewToDelete.getTag())) {
                        mTableLayout.removeView(viewToDelete);
                        iter.remove();
                    }
                }
            }
        });
        mGroupViewList.add(line);

        return spinner;
    }

    /**
     * Linear search by id. For example, with groups of ids 7 and 3, a groupId of 3 matches at i =
     * 1 and the new row selects position 1. An id with no match is logged, and no row is added.
     */
    private void addAccessGroup(int groupId) {
        for (int i=0; i<mAccessGroups.size(); i++) {
            AccountAccessGroup g = mAccessGroups.get(i);
            if (g.getId() == groupId) {
                Spinner s = addAccessGroup();
                s.setSelection(i);
                return;
            }
        }

        Timber.e("No group found matching the id");
    }
}
