package pl.com.galnolix.monitoring;

import java.util.ArrayList;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Zbiór zmian wartości (wartość przed, wartość po, rodzaj zmiany) dołączany do zdarzenia
 * rodzaju {@link IMonEvent.EEventType#ChangeValue}. A change holds either texts or numbers.
 */
public class TMonChangeSet {

	private final ArrayList<TChange> changes = new ArrayList<TChange>();

	/**
	 * One change; exactly one of the text pair or the number pair is set.
	 */
	private static class TChange {
		final String beforeTxt;
		final String afterTxt;
		final INumber beforeNum;
		final INumber afterNum;
		final IMonTypeDef changeType;

		TChange(String beforeTxt, String afterTxt, INumber beforeNum, INumber afterNum, IMonTypeDef changeType) {
			this.beforeTxt = beforeTxt;
			this.afterTxt = afterTxt;
			this.beforeNum = beforeNum;
			this.afterNum = afterNum;
			this.changeType = changeType;
		}
	}

	/**
	 * Dodaje zmianę wartości tekstowej.
	 */
	public void addChange(String aBefore, String aAfter, IMonTypeDef aChangeType) {
		changes.add(new TChange(aBefore, aAfter, null, null, aChangeType));
	}

	/**
	 * Dodaje zmianę wartości liczbowej.
	 */
	public void addChange(INumber aBefore, INumber aAfter, IMonTypeDef aChangeType) {
		changes.add(new TChange(null, null, aBefore, aAfter, aChangeType));
	}

	/**
	 * @return nowy zbiór z tymi samymi zmianami; późniejsze dodanie zmian do jednego zbioru nie
	 * zmienia drugiego
	 */
	public TMonChangeSet copy() {
		TMonChangeSet locRet = new TMonChangeSet();
		locRet.changes.addAll(changes);
		return locRet;
	}
}
