/*
 * Blocking listener with no abort timeout whose hooks and progress callbacks do nothing, so block
 * simply waits on the calling thread until release or releaseWithError is called from another
 * thread.
 */
package pl.com.galnolix.progress;

public final class TSimpleBlockingListener extends AbstractBlockingListener {

    public TSimpleBlockingListener() {
	super(true, 0);
    }

    public void setOperationDescription(String modules) {
    }

    @Override
    public void addMessage(ProgressMessageLevel mesageLevel, String message) {
    }

    @Override
    public void setOperationProgress(ProgressValueType type, int modules) {
    }

    @Override
    public void startOperation() {
    }

    @Override
    public void stopOperation() {
    }

    @Override
    public void setOperationMainDescription(String description) {
    }

    @Override
    public void setOperationStageDescription(String description) {
    }
}
