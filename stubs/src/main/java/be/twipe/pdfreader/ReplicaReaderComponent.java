// Stand-in for the maker's PDF replica renderer (its reader component, be.twipe.pdfreader), which
// no registry serves: the entry point that makes reader fragments.
package be.twipe.pdfreader;

public class ReplicaReaderComponent {

    public static final Companion Companion = new Companion();

    private static final ReplicaReaderComponent INSTANCE = new ReplicaReaderComponent();

    private ReplicaReaderComponent() {
    }

    /** A new reader; bind it with Controller.control and add it to a fragment manager. */
    public ReplicaReaderComponentFragment newReader() {
        return new ReplicaReaderComponentFragment();
    }

    public static final class Companion {

        private Companion() {
        }

        public ReplicaReaderComponent getInstance() {
            return INSTANCE;
        }
    }
}
