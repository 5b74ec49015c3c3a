package pl.com.galnolix.android.db.documents.gastroset;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetList;

public class TGastroSetListEditorTest {

    @Test
    public void acceptingTheOriginalAfterCloningStillNotifiesItsListener() throws Exception {
        final List<TGastroSetListEditor> accepted = new ArrayList<TGastroSetListEditor>();
        TGastroSetListEditor editor = new TGastroSetListEditor(new TGastroSetList(new ArrayList<TGastroSetElement>()), accepted::add);
        // a copy kept aside, bound to a listener of its own, as a receipt item's clone does
        editor.clone().setAcceptListener(e -> { });

        editor.editorAccept();
        assertEquals(1, accepted.size());
        assertEquals(editor, accepted.get(0));
    }
}
