/*
 * Callback run by TGastroSetListEditor.editorAccept after its products are committed.
 */
package pl.com.galnolix.android.db.documents.gastroset;

public interface IGastroSetEditorAcceptListener {
	void onGastroSetEditorAccepted(TGastroSetListEditor editor);
}
