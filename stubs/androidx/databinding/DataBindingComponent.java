/*
 * Stand-in for androidx.databinding.DataBindingComponent of the data-binding runtime
 * (androidx.databinding:databinding-runtime, an AAR not served here). The build generates this
 * interface with one getter per instance binding adapter; the app's layouts use none, so it is
 * empty.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
