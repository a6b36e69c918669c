/*
 * Connects the Stripe pay screen's views to a StripePayViewModel, using bit flags to decide what
 * must be redrawn. The constructor collects the 42 layout views into an array and assigns them to
 * fields. It creates three click callbacks and marks everything dirty. Setting the view model, or
 * a change in its totalCostStr LiveData, sets a flag and requests a rebind. executeBindings then
 * takes and clears the flags under the lock, reads only what those flags call for, and writes
 * texts and listeners. Clicks come back through _internalCallbackOnClick, which routes by callback
 * id to scan, nfcScan or pay.
 */
package co.velrezo.mobile.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import co.velrezo.mobile.R;

public class ActivityStripePayKtBindingImpl extends ActivityStripePayKtBinding implements co.velrezo.mobile.generated.callback.OnClickListener.Listener {

    /**
     * Null because the layout includes no other bound layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to array slots 9 to 41 for views that have ids but no binding expressions.
        // Slots 0 to 8 are the root and the eight views whose values or listeners are bound.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 9);
        sViewsWithIds.put(R.id.scrollView1, 10);
        sViewsWithIds.put(R.id.fareDetails, 11);
        sViewsWithIds.put(R.id.fareDetailsLayout, 12);
        sViewsWithIds.put(R.id.tvFareDetailsLable, 13);
        sViewsWithIds.put(R.id.totalMilesLayout, 14);
        sViewsWithIds.put(R.id.tvTotalMilesLable, 15);
        sViewsWithIds.put(R.id.imageView1, 16);
        sViewsWithIds.put(R.id.totalWaitingTimeLayout, 17);
        sViewsWithIds.put(R.id.tvTotalWaitingTimeLabel, 18);
        sViewsWithIds.put(R.id.imageView11, 19);
        sViewsWithIds.put(R.id.totalWaitingCostLayout, 20);
        sViewsWithIds.put(R.id.tvTotalWaitingCostLable, 21);
        sViewsWithIds.put(R.id.imageView12, 22);
        sViewsWithIds.put(R.id.surchargeLayout, 23);
        sViewsWithIds.put(R.id.tvSurchargeLable, 24);
        sViewsWithIds.put(R.id.imageView15, 25);
        sViewsWithIds.put(R.id.paidFareLayout, 26);
        sViewsWithIds.put(R.id.tvPaidFareLable, 27);
        sViewsWithIds.put(R.id.imageView13, 28);
        sViewsWithIds.put(R.id.tvPaidFare, 29);
        sViewsWithIds.put(R.id.unpaidFareLayout, 30);
        sViewsWithIds.put(R.id.tvUnpaidFareLable, 31);
        sViewsWithIds.put(R.id.imageView14, 32);
        sViewsWithIds.put(R.id.tvUnpaidFare, 33);
        sViewsWithIds.put(R.id.extraChargesLayout, 34);
        sViewsWithIds.put(R.id.TextView02, 35);
        sViewsWithIds.put(R.id.ImageView01, 36);
        sViewsWithIds.put(R.id.tvExtraCharges, 37);
        sViewsWithIds.put(R.id.linearLayout2, 38);
        sViewsWithIds.put(R.id.btnCurrency, 39);
        sViewsWithIds.put(R.id.cardInputWidget, 40);
        sViewsWithIds.put(R.id.txtErrorMsg, 41);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityStripePayKtBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 42 is the number of view slots: indices 0 to 41 across both the bound views and the
        // id-only views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 42, sIncludes, sViewsWithIds));
    }
    private ActivityStripePayKtBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves observable slot 0, which executeBindings later registers to totalCostStr.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[36]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[5]
            , (android.widget.Button) bindings[39]
            , (android.widget.Button) bindings[8]
            , (com.stripe.android.view.CardInputWidget) bindings[40]
            , (android.widget.LinearLayout) bindings[34]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[28]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.ImageView) bindings[25]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[6]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[7]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.ScrollView) bindings[10]
            , (android.widget.LinearLayout) bindings[23]
            , (androidx.appcompat.widget.Toolbar) bindings[9]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.TextView) bindings[37]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[41]
            , (android.widget.LinearLayout) bindings[30]
            );
        // Clears the tags that mapBindings used to find these bound views, so later findings are
        // not confused by them.
        this.TotalFare.setTag(null);
        this.btnPay.setTag(null);
        this.imgNfc.setTag(null);
        this.imgScan.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvSurcharge.setTag(null);
        this.tvTotalMiles.setTag(null);
        this.tvTotalWaitingCost.setTag(null);
        this.tvTotalWaitingTime.setTag(null);
        // Stores this binding on the root view, so the binding can later be found from that view.
        setRootTag(root);
        // listeners
        mCallback2 = new co.velrezo.mobile.generated.callback.OnClickListener(this, 2);
        mCallback1 = new co.velrezo.mobile.generated.callback.OnClickListener(this, 1);
        mCallback3 = new co.velrezo.mobile.generated.callback.OnClickListener(this, 3);
        // Ensures the first executeBindings runs the full rebind, which is the only pass that
        // attaches the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns the flags instead of OR-ing them, because 0x4 already makes every branch
                // in executeBindings run.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The check is made under the lock so it sees flags written by other threads.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the binding id of stripePayViewModel
        if (1 == variableId) {
            setStripePayViewModel((co.velrezo.mobile.activities.stripePay.StripePayViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setStripePayViewModel(@Nullable co.velrezo.mobile.activities.stripePay.StripePayViewModel StripePayViewModel) {
        this.mStripePayViewModel = StripePayViewModel;
        synchronized(this) {
            // Bit 0x2 makes executeBindings re-read all view-model getters.
            // notifyPropertyChanged(1) then tells observers of this binding that the variable
            // changed.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the totalCostStr LiveData that executeBindings registers, so no other slot ids
        // reach this switch.
        switch (localFieldId) {
            case 0 :
                return onChangeStripePayViewModelTotalCostStr((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeStripePayViewModelTotalCostStr(androidx.lifecycle.LiveData<java.lang.String> StripePayViewModelTotalCostStr, int fieldId) {
        // 0 is the binding id for any change
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and reset together under the lock. A change that arrives while
        // bindings are running then sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String javaLangStringTotalWaitingTime = null;
        java.lang.String javaLangStringSurcharge = null;
        java.lang.String stripePayViewModelTotalCostStrGetValue = null;
        java.lang.String javaLangStringTotalWaitingCost = null;
        java.lang.String javaLangStringTotalMiles = null;
        androidx.lifecycle.LiveData<java.lang.String> stripePayViewModelTotalCostStr = null;
        co.velrezo.mobile.activities.stripePay.StripePayViewModel stripePayViewModel = mStripePayViewModel;

        // Example: if only totalCostStr changed, dirtyFlags is 0x1. This block runs, but the 0x6
        // branch is skipped, so the four plain getters are not called again.
        if ((dirtyFlags & 0x7L) != 0) {


            // Runs only for a new view model (0x2) or a full rebind (0x4), because these four
            // values are not observable.
            if ((dirtyFlags & 0x6L) != 0) {

                if (stripePayViewModel != null) {
                    // read stripePayViewModel.totalWaitingTime
                    javaLangStringTotalWaitingTime = stripePayViewModel.getTotalWaitingTime();
                    // read stripePayViewModel.surcharge
                    javaLangStringSurcharge = stripePayViewModel.getSurcharge();
                    // read stripePayViewModel.totalWaitingCost
                    javaLangStringTotalWaitingCost = stripePayViewModel.getTotalWaitingCost();
                    // read stripePayViewModel.totalMiles
                    javaLangStringTotalMiles = stripePayViewModel.getTotalMiles();
                }
            }


                if (stripePayViewModel != null) {
                    // read stripePayViewModel.totalCostStr
                    stripePayViewModelTotalCostStr = stripePayViewModel.getTotalCostStr();
                }
                // Points slot 0 at the current view model's LiveData. When the view model or its
                // LiveData is null, the slot is given null, so no LiveData is observed.
                updateLiveDataRegistration(0, stripePayViewModelTotalCostStr);


                // getValue() may itself be null when the LiveData has no value yet, and that null
                // is then written to TotalFare.
                if (stripePayViewModelTotalCostStr != null) {
                    // read stripePayViewModel.totalCostStr.getValue()
                    stripePayViewModelTotalCostStrGetValue = stripePayViewModelTotalCostStr.getValue();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.TotalFare, stripePayViewModelTotalCostStrGetValue);
        }
        // Only a full rebind attaches the listeners. Since only invalidateAll sets 0x4, setting a
        // new view model does not re-attach them; the callbacks read the current view model when
        // clicked anyway.
        if ((dirtyFlags & 0x4L) != 0) {

            this.btnPay.setOnClickListener(mCallback3);
            this.imgNfc.setOnClickListener(mCallback1);
            this.imgScan.setOnClickListener(mCallback2);
        }
        // With a null view model, all four values stay null and are written to the views as null.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvSurcharge, javaLangStringSurcharge);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTotalMiles, javaLangStringTotalMiles);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTotalWaitingCost, javaLangStringTotalWaitingCost);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTotalWaitingTime, javaLangStringTotalWaitingTime);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // stripePayViewModel != null
        boolean stripePayViewModelJavaLangObjectNull = false;
        // stripePayViewModel
        co.velrezo.mobile.activities.stripePay.StripePayViewModel stripePayViewModel = mStripePayViewModel;



        switch(sourceId) {
            // Id 2 is imgScan's callback.
            case 2: {
                // stripePayViewModel != null
                stripePayViewModelJavaLangObjectNull = (stripePayViewModel) != (null);
                if (stripePayViewModelJavaLangObjectNull) {


                    stripePayViewModel.scan();
                }
                break;
            }
            // Id 1 is imgNfc's callback.
            case 1: {
                // stripePayViewModel != null
                stripePayViewModelJavaLangObjectNull = (stripePayViewModel) != (null);
                if (stripePayViewModelJavaLangObjectNull) {


                    stripePayViewModel.nfcScan();
                }
                break;
            }
            // Id 3 is btnPay's callback.
            case 3: {
                // stripePayViewModel != null
                stripePayViewModelJavaLangObjectNull = (stripePayViewModel) != (null);
                if (stripePayViewModelJavaLangObjectNull) {


                    stripePayViewModel.pay();
                }
                break;
            }
        }
    }
}
