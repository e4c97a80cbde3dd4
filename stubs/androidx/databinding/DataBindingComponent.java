/*
 * Stand-in for androidx.databinding.DataBindingComponent of the androidx data-binding runtime,
 * which no registry here serves. The data-binding compiler would give this interface one getter
 * per binding-adapter class; the app's layouts use no binding adapters, so it stays empty.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
