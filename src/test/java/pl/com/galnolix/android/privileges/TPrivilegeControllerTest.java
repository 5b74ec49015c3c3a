/*
 * Tests the privilege controller made by TFactoryPrivileges, with its database, event journal and
 * barcode reader built as java.lang.reflect.Proxy objects. The database serves only the two
 * in-memory lists from setUp and can be made to throw. The journal keeps each logged text. The
 * reader remembers the registered listener, so a test can scan a card through it and see when it
 * is removed. Profile 1 is a cashier who may not cancel receipts and needs authorization for item
 * storno, and profile 2 is a supervisor. Card 1234 belongs to the supervisor and card 5678 to the
 * cashier. The controller gives its answers through a callback.
 */
package pl.com.galnolix.android.privileges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorList;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TOperatorProfileList;
import pl.com.galnolix.android.privileges.IPrivilegeController.AuthorityType;
import pl.com.galnolix.barcodereader.BarcodeListener;
import pl.com.galnolix.barcodereader.IBarcodeReader;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TPrivilegeControllerTest {

	/**
	 * Yields no rows, so the profile and operator lists below start empty and hold only what setUp
	 * adds.
	 */
	private static final UdrClosableIterator NO_ROWS = new UdrClosableIterator() {
		public void close() { }
		public UdrStruct getCurrentValue() { return null; }
		public boolean next() { return false; }
		public String getSql() { return ""; }
	};

	private TOperatorProfileList profiles;
	private TOperatorList operators;
	/**
	 * When true, every database call throws EDatabaseException, to test how the controller handles
	 * a failing database.
	 */
	private boolean dbFails;
	private final List<String> logged = new ArrayList<String>();
	/**
	 * The listener the controller registered with the reader; it is null again once the controller
	 * removes that same listener.
	 */
	private BarcodeListener scanned;
	private IPrivilegeController controller;

	@Before
	public void setUp() throws Exception {
		profiles = new TOperatorProfileList(NO_ROWS);
		operators = new TOperatorList(NO_ROWS);
		TOperatorProfile cashier = profile(1, TOperatorProfile.EAccessRole.Cashier);
		cashier.setAuthorityType(TControlledOperation.ReceiptCancel, AuthorityType.UNAVAILABLE);
		cashier.setAuthorityType(TControlledOperation.ReceiptItemStorno, AuthorityType.AUTHORIZATION);
		profile(2, TOperatorProfile.EAccessRole.Supervisor);
		operators.add(operator(2, "1234"));
		operators.add(operator(1, "5678"));

		// Only getOperatorProfileList and getOperatorList are answered; any other method throws,
		// so an unexpected database call fails the test.
		IDatabase db = (IDatabase) Proxy.newProxyInstance(IDatabase.class.getClassLoader(), new Class<?>[] { IDatabase.class },
				(proxy, m, a) -> {
					if (dbFails)
						throw new EDatabaseException("baza niedostępna");
					if (m.getName().equals("getOperatorProfileList"))
						return profiles;
					if (m.getName().equals("getOperatorList"))
						return operators;
					throw new UnsupportedOperationException(m.getName());
				});
		IEventJournal journal = (IEventJournal) Proxy.newProxyInstance(IEventJournal.class.getClassLoader(),
				new Class<?>[] { IEventJournal.class }, (proxy, m, a) -> logged.add((String) a[1]));
		IBarcodeReader reader = (IBarcodeReader) Proxy.newProxyInstance(IBarcodeReader.class.getClassLoader(),
				new Class<?>[] { IBarcodeReader.class }, (proxy, m, a) -> {
					if (m.getName().equals("registerBarcodeListener"))
						scanned = (BarcodeListener) a[0];
					// The listener is cleared only when the one being removed is the one stored.
					if (m.getName().equals("removeBarcodeListener") && a[0] == scanned)
						scanned = null;
					// Returns null for every reader method.
					return null;
				});
		controller = TFactoryPrivileges.createPrivilegeController(journal, db, reader);
	}

	private TOperatorProfile profile(int id, TOperatorProfile.EAccessRole role) {
		// The profile's name is its role's name; the profile is added to the list the database
		// proxy returns.
		TOperatorProfile p = new TOperatorProfile(role, role.name());
		p.setId(id);
		profiles.add(p);
		return p;
	}

	private static TOperator operator(int profileId, String card) {
		TOperator o = new TOperator();
		o.setProfileId(profileId);
		o.setIdCardCode(card);
		return o;
	}

	/**
	 * Returns whatever the callback has set by the time checkPrivilege returns, or null when the
	 * answer is still pending, for example while a card dialog is open.
	 */
	private Boolean check(TControlledOperation op, Activity activity) {
		final Boolean[] result = new Boolean[1];
		controller.checkPrivilege(op, activity, r -> result[0] = r);
		return result[0];
	}

	@Test
	public void operatorProfileAllowsAndRefusesOperations() {
		// With no operator logged in, checkPrivilege allows everything, while isPermissionFor
		// still reports UNAVAILABLE.
		assertTrue("no operator logged in: nothing is checked", check(TControlledOperation.ReceiptCancel, null));
		assertEquals(AuthorityType.UNAVAILABLE, controller.isPermissionFor(TControlledOperation.Sale));

		TFactoryPrivileges.setCurrentOperator(controller, operator(1, ""));
		assertTrue(check(TControlledOperation.Sale, null));
		assertFalse(check(TControlledOperation.ReceiptCancel, null));
		// A null operation is refused.
		assertFalse(check(null, null));
		assertEquals(AuthorityType.AVAILABLE, controller.isPermissionFor(TControlledOperation.Sale));
		assertEquals(AuthorityType.UNAVAILABLE, controller.isPermissionFor(TControlledOperation.ReceiptCancel));
		assertEquals(AuthorityType.AUTHORIZATION, controller.isPermissionFor(TControlledOperation.ReceiptItemStorno));
	}

	@Test
	public void operatorWithoutUsableProfileIsRefused() {
		// An operator with no profile set, and one whose profile id 7 is not in the list, are both
		// refused.
		TFactoryPrivileges.setCurrentOperator(controller, new TOperator());
		assertFalse(check(TControlledOperation.Sale, null));
		TFactoryPrivileges.setCurrentOperator(controller, operator(7, ""));
		assertFalse(check(TControlledOperation.Sale, null));
		assertEquals(AuthorityType.UNAVAILABLE, controller.isPermissionFor(TControlledOperation.Sale));

		TFactoryPrivileges.setCurrentOperator(controller, operator(2, ""));
		// With the same supervisor but a database that throws, the check is refused and the
		// database error text is written to the journal.
		dbFails = true;
		assertFalse(check(TControlledOperation.Sale, null));
		assertEquals(AuthorityType.UNAVAILABLE, controller.isPermissionFor(TControlledOperation.Sale));
		assertTrue(logged.contains("baza niedostępna"));
	}

	@Test
	public void authorizationTakesTheCardOfAnOperatorAllowedToDoIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TFactoryPrivileges.setCurrentOperator(controller, operator(1, "5678"));

		final Boolean[] result = new Boolean[1];
		controller.checkPrivilege(TControlledOperation.ReceiptItemStorno, activity, r -> result[0] = r);
		// AUTHORIZATION opens a card dialog and returns with no answer yet.
		assertNull("waits for the card", result[0]);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The scan fills the dialog's card field on the main thread and removes the listener, so a
		// second scan cannot reach this dialog.
		scanned.notifyBarcode("1234"); // the supervisor's card under the scanner
		shadowOf(Looper.getMainLooper()).idle();
		EditText input = cardInput(dialog);
		assertEquals("1234", input.getText().toString());
		assertNull("the scan is taken once", scanned);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(result[0]);

		// the cashier's own card: the cashier's profile needs authorization itself
		assertEquals(Boolean.FALSE, authorizeWithTypedCard(activity, "5678"));
		// a card nobody has: refused, with an error message
		assertEquals(Boolean.FALSE, authorizeWithTypedCard(activity, "999"));
		// An unknown card leaves an error dialog as the latest alert.
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals("Nie znaleziono operatora o podanym kodzie karty", message.getText().toString());
	}

	@Test
	public void backButtonRefusesAndATypedCardReleasesTheScanner() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TFactoryPrivileges.setCurrentOperator(controller, operator(1, "5678"));

		final Boolean[] result = new Boolean[1];
		controller.checkPrivilege(TControlledOperation.ReceiptItemStorno, activity, r -> result[0] = r);
		// Cancelling the dialog, as the back button does, answers false and releases the scanner.
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // back button
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.FALSE, result[0]);
		assertNull("the scanner is let go", scanned);

		// Typing the supervisor's card and confirming also removes the scanner listener.
		assertEquals(Boolean.TRUE, authorizeWithTypedCard(activity, "1234"));
		assertNull("the scanner is let go", scanned);
	}

	private static EditText cardInput(AlertDialog dialog) {
		// The card field is the first child of the dialog's custom view.
		ViewGroup custom = dialog.findViewById(android.R.id.custom);
		return (EditText) custom.getChildAt(0);
	}

	private Boolean authorizeWithTypedCard(Activity activity, String card) {
		final Boolean[] result = new Boolean[1];
		controller.checkPrivilege(TControlledOperation.ReceiptItemStorno, activity, r -> result[0] = r);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		cardInput(dialog).setText(card);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void spoofAllowsEveryOperation() {
		IPrivilegeController spoof = TFactoryPrivileges.createPrivilegeControllerSpoof();
		// Each operation is both allowed by checkPrivilege and reported AVAILABLE, with no
		// activity given.
		for (TControlledOperation op : TControlledOperation.values()) {
			final Boolean[] result = new Boolean[1];
			spoof.checkPrivilege(op, null, r -> result[0] = r);
			assertTrue(op.getName(), result[0]);
			assertEquals(AuthorityType.AVAILABLE, spoof.isPermissionFor(op));
		}
	}
}
