package pl.com.galnolix.kitchenserverdisplay;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Obiekt odbioru komunikatu kuchni
 * 
 */
public class TMessageFromKitchen 
	implements IMessageFromKitchen {

	/**
	 * Konstruktor pobierający argumenty.
	 * 
	 * @param messagePurpose Cel i znaczenie tego komunikatu.
	 * @param receiptContainerId Identyfikator paragonu.
	 * @param orderNo Numer zamówienia.
	 * @param operatorLogin Login operatora kasowego.
	 */
	public TMessageFromKitchen(MessagePurpose messagePurpose, 
			int receiptContainerId, 
			String orderNo, 
			String operatorLogin)
	{
		// sendError starts as false. Only setSendError changes it.
		setMessagePurpose(messagePurpose);
		this.receiptContainerId = new Integer(receiptContainerId);
		this.orderNo = orderNo;
		this.operatorLogin = operatorLogin;
	}
		
	/**
	 * All five fields are required. An unknown MessagePurpose name makes valueOf throw
	 * IllegalArgumentException, unlike the item reader, which falls back to a default.
	 */
	public TMessageFromKitchen(UdrStruct strMessage) throws UdrException {
		this.sendError = strMessage.getFieldBooleanValue("SendError");
		this.messagePurpose = MessagePurpose.valueOf(strMessage.getFieldStringValue("MessagePurpose"));
		this.receiptContainerId = strMessage.getFieldIntegerValue("ReceiptContainerId");
		this.orderNo = strMessage.getFieldStringValue("OrderNo");
		this.operatorLogin = strMessage.getFieldStringValue("OperatorLogin");
	}

	/**
	 * Zwraca obiekt reprezentujący zawartość komunikatu powrotnego.
	 * 
	 * @return Obiekt reprezentujący komunikat powrotny
	 */
	@Override
	public UdrStruct toUdr() throws UdrException {
		TBasicUdrStruct strMessage = new TBasicUdrStruct();
		
		// orderNo and operatorLogin must be non-null here, because new String(null) throws
		// NullPointerException. A null receiptContainerId fails on unboxing.
		strMessage.addBooleanValue("SendError", new Boolean(this.sendError));
		strMessage.addStringValue("MessagePurpose", this.messagePurpose.name());
		strMessage.addIntegerValue("ReceiptContainerId", new Integer(this.receiptContainerId));
		strMessage.addStringValue("OrderNo", new String(this.orderNo));
		strMessage.addStringValue("OperatorLogin", new String(this.operatorLogin));
		
		return strMessage;
	}
	
	/**
	 * Informuje o błędzie wysyłki.
	 */
	@Override
	public void setSendError() {
		// A one-way flag that nothing in this class resets.
		sendError = true;
	}

	/**
	 * Pobiera wartość logiczną informującą o fakcie wystąpienia błędu wysyłki powiązanego z tym komunikatem.
	 * 
	 * @return Wartość logiczna informująca o fakcie wystąpienia błędu.
	 */
	@Override
	public boolean isSendError() {
		return sendError;
	}

	/**
	 * Ustawia cel i znaczenie tego komunikatu.
	 * 
	 * @param messagePurpose Cel i znaczenie tego komunikatu.
	 */
	@Override
	public void setMessagePurpose(MessagePurpose messagePurpose) {
		this.messagePurpose = messagePurpose;
	}
	
	/**
	 * Pobiera obiekt określający cel i znaczenie tego komunikatu.
	 * 
	 * @return Cel i znaczenie tego komunikatu.
	 */
	@Override
	public MessagePurpose getMessagePurpose() {
		return messagePurpose;
	}
	
	/**
	 * Ustawia identyfikator rekordu paragonu.
	 * 
	 * @param receiptContainerId Identyfikator rekordu paragonu.
	 */
	@Override
	public void setReceiptContainerId(Integer receiptContainerId) {
		this.receiptContainerId  = receiptContainerId;
	}
	
	/**
	 * Pobiera identyfikator rekordu paragonu.
	 * 
	 * @return Identyfikator rekordu paragonu.
	 */
	@Override
	public Integer getReceiptContainerId() {
		// Returns a new Integer each time, so callers must compare it with equals, not ==. A null
		// id throws NullPointerException on unboxing.
		return new Integer(receiptContainerId);
	}

	/**
	 * Ustawia nowy numer zamówienia
	 * 
	 * @param orderNo Numer zamówienia
	 */
	@Override
	public void setFullOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
	
	/**
	 * Pobiera numer zamówienia
	 * 
	 * @return Numer zamówienia
	 */
	@Override
	public String getOrderNo() {
		return orderNo;
	}

	/**
	 * Ustawia login operatora kasowego
	 * 
	 * @param operatorLogin Login operatora.
	 */
	@Override
	public void setOperatorLogin(String operatorLogin) {
		this.operatorLogin = operatorLogin;
	}
	
	/**
	 * Pobiera Login operatora kasowego
	 *
	 * @return Login operatora.
	 */
	@Override
	public String getOperatorLogin() {
		return operatorLogin;
	}

//	Prywatne pola
	private Integer receiptContainerId = null;
	private String orderNo = null;
	private String operatorLogin = null;
	private boolean sendError;
	private MessagePurpose messagePurpose;
}
