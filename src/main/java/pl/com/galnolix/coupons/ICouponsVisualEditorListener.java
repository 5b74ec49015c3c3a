package pl.com.galnolix.coupons;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Callback through which a coupon operation asks the operator for input while it runs.
 */
public interface ICouponsVisualEditorListener {

  /**
   * Zadaje pytanie operatorowi, który ma do dyspozycji dwa przyciski TAK oraz
   * NIE.
   *
   * @param question
   * @return
   */
  boolean getAnswer(String question);

  /**
   * Zbiera wartość waloryzacji.
   *
   * @param label Opis parametru wejściowego
   * @param valMaxLength
   * @param isInpDevicePosOrKeyboard
   * @return
   */
  INumber getValue(String label, int valMaxLength, boolean isInpDevicePosOrKeyboard);
}
