// Stand-in: the data-binding compiler generates this interface for each app; this build runs no
// data-binding compiler, so it is written here, empty, as the generator writes it for an app that
// declares no binding adapters.
package android.databinding;

public interface DataBindingComponent {
}
