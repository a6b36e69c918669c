/*
 * Stand-in for androidx.databinding.DataBindingUtil of the data-binding runtime
 * (androidx.databinding:databinding-runtime, an AAR not served here). The build would generate a
 * mapper from layout ids to binding classes; this app has one data-binding layout, so the mapping
 * is written here directly (activity_stripe_pay_kt to ActivityStripePayKtBindingImpl).
 */
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.velrezo.mobile.R;
import co.velrezo.mobile.databinding.ActivityStripePayKtBindingImpl;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    /**
     * No binding component is set: the app's layouts use no instance binding adapters.
     */
    @Nullable
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    /**
     * Sets the layout as the activity's content and returns the binding built for it.
     */
    public static <T extends ViewDataBinding> T setContentView(@NonNull Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View decorView = activity.getWindow().getDecorView();
        ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
        // The layout has a single root: the child just added last.
        return bind(getDefaultComponent(), contentView.getChildAt(contentView.getChildCount() - 1), layoutId);
    }

    /**
     * Builds the binding class of layoutId over root, whose tag names the layout it was inflated
     * from. Returns null for a layout without a binding.
     */
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(@Nullable DataBindingComponent bindingComponent, View root, int layoutId) {
        if (layoutId == R.layout.activity_stripe_pay_kt) {
            Object tag = root.getTag();
            if ("layout/activity_stripe_pay_kt_0".equals(tag)) {
                return (T) new ActivityStripePayKtBindingImpl(bindingComponent, root);
            }
            throw new IllegalArgumentException("The tag for activity_stripe_pay_kt is invalid. Received: " + tag);
        }
        return null;
    }
}
