/*
 * Declares the typed view handles and the view-model slot for the activity_stripe_pay_kt layout,
 * plus static factories that inflate that layout or bind an existing view of it. Each factory
 * without a component argument forwards to its component overload with
 * DataBindingUtil.getDefaultComponent(), and those overloads pass the work to ViewDataBinding. The
 * constructor only stores the views it is given. ActivityStripePayKtBindingImpl picks those views
 * out of its mapped view array, implements the setter, and fills texts and click listeners from
 * the StripePayViewModel.
 */
package co.velrezo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.velrezo.mobile.R;
import co.velrezo.mobile.activities.stripePay.StripePayViewModel;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stripe.android.view.CardInputWidget;

public abstract class ActivityStripePayKtBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ImageView01;

  @NonNull
  public final TextView TextView02;

  /**
   * Shows the current value of the view model's totalCostStr LiveData. The Impl observes that
   * LiveData, so this text follows it without the view model being set again.
   */
  @NonNull
  public final TextView TotalFare;

  @NonNull
  public final Button btnCurrency;

  /**
   * A click calls pay() on the view model. While no view model is set, the click does nothing.
   */
  @NonNull
  public final Button btnPay;

  @NonNull
  public final CardInputWidget cardInputWidget;

  @NonNull
  public final LinearLayout extraChargesLayout;

  @NonNull
  public final LinearLayout fareDetails;

  @NonNull
  public final LinearLayout fareDetailsLayout;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imageView11;

  @NonNull
  public final ImageView imageView12;

  @NonNull
  public final ImageView imageView13;

  @NonNull
  public final ImageView imageView14;

  @NonNull
  public final ImageView imageView15;

  /**
   * A click calls nfcScan() on the view model, but only when one is set.
   */
  @NonNull
  public final FloatingActionButton imgNfc;

  /**
   * A click calls scan() on the view model, but only when one is set.
   */
  @NonNull
  public final FloatingActionButton imgScan;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout paidFareLayout;

  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final LinearLayout surchargeLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout totalMilesLayout;

  @NonNull
  public final LinearLayout totalWaitingCostLayout;

  @NonNull
  public final LinearLayout totalWaitingTimeLayout;

  @NonNull
  public final TextView tvExtraCharges;

  @NonNull
  public final TextView tvFareDetailsLable;

  @NonNull
  public final TextView tvPaidFare;

  @NonNull
  public final TextView tvPaidFareLable;

  /**
   * Filled from getSurcharge(). It refreshes only when the view model is set or all bindings are
   * invalidated, not when totalCostStr changes.
   */
  @NonNull
  public final TextView tvSurcharge;

  @NonNull
  public final TextView tvSurchargeLable;

  /**
   * Filled from getTotalMiles() under the same refresh rule as tvSurcharge.
   */
  @NonNull
  public final TextView tvTotalMiles;

  @NonNull
  public final TextView tvTotalMilesLable;

  /**
   * Filled from getTotalWaitingCost(); like tvSurcharge, it is not refreshed by LiveData changes.
   */
  @NonNull
  public final TextView tvTotalWaitingCost;

  @NonNull
  public final TextView tvTotalWaitingCostLable;

  /**
   * Filled from getTotalWaitingTime(); like tvSurcharge, it is not refreshed by LiveData changes.
   */
  @NonNull
  public final TextView tvTotalWaitingTime;

  @NonNull
  public final TextView tvTotalWaitingTimeLabel;

  @NonNull
  public final TextView tvUnpaidFare;

  @NonNull
  public final TextView tvUnpaidFareLable;

  /**
   * No binding in the Impl writes this view; it is only looked up by its id.
   */
  @NonNull
  public final TextView txtErrorMsg;

  @NonNull
  public final LinearLayout unpaidFareLayout;

  /**
   * Stays null until the setter runs. While it is null, the Impl skips every view-model read and
   * ignores clicks on the three bound buttons.
   */
  @Bindable
  protected StripePayViewModel mStripePayViewModel;

  /**
   * _localFieldCount is the number of observable slots the superclass tracks; the Impl passes 1,
   * for the totalCostStr LiveData. Each argument is stored in the field of the same name, so
   * callers must pass the views in this exact order.
   */
  protected ActivityStripePayKtBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ImageView01, TextView TextView02, TextView TotalFare, Button btnCurrency,
      Button btnPay, CardInputWidget cardInputWidget, LinearLayout extraChargesLayout,
      LinearLayout fareDetails, LinearLayout fareDetailsLayout, ImageView imageView1,
      ImageView imageView11, ImageView imageView12, ImageView imageView13, ImageView imageView14,
      ImageView imageView15, FloatingActionButton imgNfc, FloatingActionButton imgScan,
      LinearLayout linearLayout2, LinearLayout paidFareLayout, ScrollView scrollView1,
      LinearLayout surchargeLayout, Toolbar toolbar, LinearLayout totalMilesLayout,
      LinearLayout totalWaitingCostLayout, LinearLayout totalWaitingTimeLayout,
      TextView tvExtraCharges, TextView tvFareDetailsLable, TextView tvPaidFare,
      TextView tvPaidFareLable, TextView tvSurcharge, TextView tvSurchargeLable,
      TextView tvTotalMiles, TextView tvTotalMilesLable, TextView tvTotalWaitingCost,
      TextView tvTotalWaitingCostLable, TextView tvTotalWaitingTime,
      TextView tvTotalWaitingTimeLabel, TextView tvUnpaidFare, TextView tvUnpaidFareLable,
      TextView txtErrorMsg, LinearLayout unpaidFareLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ImageView01 = ImageView01;
    this.TextView02 = TextView02;
    this.TotalFare = TotalFare;
    this.btnCurrency = btnCurrency;
    this.btnPay = btnPay;
    this.cardInputWidget = cardInputWidget;
    this.extraChargesLayout = extraChargesLayout;
    this.fareDetails = fareDetails;
    this.fareDetailsLayout = fareDetailsLayout;
    this.imageView1 = imageView1;
    this.imageView11 = imageView11;
    this.imageView12 = imageView12;
    this.imageView13 = imageView13;
    this.imageView14 = imageView14;
    this.imageView15 = imageView15;
    this.imgNfc = imgNfc;
    this.imgScan = imgScan;
    this.linearLayout2 = linearLayout2;
    this.paidFareLayout = paidFareLayout;
    this.scrollView1 = scrollView1;
    this.surchargeLayout = surchargeLayout;
    this.toolbar = toolbar;
    this.totalMilesLayout = totalMilesLayout;
    this.totalWaitingCostLayout = totalWaitingCostLayout;
    this.totalWaitingTimeLayout = totalWaitingTimeLayout;
    this.tvExtraCharges = tvExtraCharges;
    this.tvFareDetailsLable = tvFareDetailsLable;
    this.tvPaidFare = tvPaidFare;
    this.tvPaidFareLable = tvPaidFareLable;
    this.tvSurcharge = tvSurcharge;
    this.tvSurchargeLable = tvSurchargeLable;
    this.tvTotalMiles = tvTotalMiles;
    this.tvTotalMilesLable = tvTotalMilesLable;
    this.tvTotalWaitingCost = tvTotalWaitingCost;
    this.tvTotalWaitingCostLable = tvTotalWaitingCostLable;
    this.tvTotalWaitingTime = tvTotalWaitingTime;
    this.tvTotalWaitingTimeLabel = tvTotalWaitingTimeLabel;
    this.tvUnpaidFare = tvUnpaidFare;
    this.tvUnpaidFareLable = tvUnpaidFareLable;
    this.txtErrorMsg = txtErrorMsg;
    this.unpaidFareLayout = unpaidFareLayout;
  }

  /**
   * The Impl stores the value, marks it dirty and requests a rebind. Views therefore change on the
   * next executeBindings, not during this call.
   */
  public abstract void setStripePayViewModel(@Nullable StripePayViewModel stripePayViewModel);

  @Nullable
  public StripePayViewModel getStripePayViewModel() {
    return mStripePayViewModel;
  }

  @NonNull
  public static ActivityStripePayKtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies layout params for the inflated view. When attachToRoot is true, root also
    // becomes its parent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityStripePayKtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component is handed to ViewDataBinding along with the layout id, which decides which
    // view tree is inflated.
    return ViewDataBinding.<ActivityStripePayKtBinding>inflateInternal(inflater, R.layout.activity_stripe_pay_kt, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityStripePayKtBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the returned root view is detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityStripePayKtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityStripePayKtBinding>inflateInternal(inflater, R.layout.activity_stripe_pay_kt, null, false, component);
  }

  /**
   * Expects view to be the root of an inflated activity_stripe_pay_kt layout.
   */
  public static ActivityStripePayKtBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityStripePayKtBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes the layout id so ViewDataBinding can choose the binding for this layout; the result
    // is cast to this type.
    return (ActivityStripePayKtBinding)bind(component, view, R.layout.activity_stripe_pay_kt);
  }
}
