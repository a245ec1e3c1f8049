/*
 * Hook that code calls once its work has finished.
 */
package unnamed;

/**
 * A "done, continue" callback handed to dialogs, ads and data operations; onComplete runs when the
 * operation has finished.
 */
public interface ActionCallback {
    void onComplete();
}
