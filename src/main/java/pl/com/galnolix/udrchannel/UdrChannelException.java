package pl.com.galnolix.udrchannel;

/**
 * Bazowy wyjątek komunikacji
 */


public class UdrChannelException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays -1 unless a constructor taking a tag was used.
	 */
	private int locTag = -1;

	
	UdrChannelException(String mess, Throwable e){
		super(mess,e);
	}
	
	UdrChannelException(String mess){
		super(mess);
	}	
	
	UdrChannelException(String mess, int aTag){
		super(mess);
		locTag = aTag;
	}
	
	UdrChannelException(String mess, Throwable e, int aTag){
		super(mess,e);
		locTag = aTag;
	}	
	
	/**
	 * @return int zawierający wartość tagu połączonego z obiektem wyjątku
	 */
	public int getTag(){
		return locTag;
	}
}
