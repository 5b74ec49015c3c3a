/*
 * Declares a message about an order with a purpose (done, partially done, or done without
 * notification), operator login, receipt container, order number and a send-error flag,
 * serializable to a UdrStruct.
 */
package pl.com.galnolix.kitchenserverdisplay;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public interface IMessageFromKitchen {

  public static enum MessagePurpose {

    Done, PartialDone, DoneWithoutNotification;

  }

  MessagePurpose getMessagePurpose();

  void setMessagePurpose(MessagePurpose done);

  String getOperatorLogin();

  void setOperatorLogin(String userCode);

  Integer getReceiptContainerId();

  void setReceiptContainerId(Integer receiptContainerId);

  public String getOrderNo();

  public void setFullOrderNo(String orderNo);

  public boolean isSendError();

  public void setSendError();

  public UdrStruct toUdr() throws UdrException;
}
