/*
 * Common type for the items of the list editor's flat view list: group and product editors.
 */
package pl.com.galnolix.android.db.documents.gastroset;

public interface IGastroSetViewObject {
}
