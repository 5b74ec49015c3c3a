package pl.com.galnolix.protocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.udr.ArrayTable;
import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.version.AppVersion;

/**
 * Klasa tworząca UDR dla typowych komunikatów
 */
public class MessageFactory
{
	/**
	 * Typy komunikatów
	 */
	public static enum MessageType { None, RegisterResource, PingRequest, PingResponse, LockResource, ReleaseResource, UdrData, CloseConnection, Result, Response, Message, IteratorData, NextIteratorData, IteratorResponse, StopServer };

	/**
	 * Konwersja typu komunikatu na nazwę przesyłaną w protokole
	 *
	 * @param messageType typ komunikatu do przesłania
	 * @return nazwa typu wiadomości w protokole
	 */
	public static String toWireName( MessageType messageType )
	{
		// Values without a case fall back to their enum name, e.g. Result, Response, IteratorData
		// and None.
		switch( messageType )
		{
			case RegisterResource:
				return "RegisterResource";
			case PingRequest:
				return "PingRequest";
			case PingResponse:
				return "PingResponse";
			case LockResource:
				return "LockResource";
			case ReleaseResource:
				// Starts lower case. parseMessageType compares ignoring case, so "ReleaseResource"
				// received from the other side still maps to ReleaseResource.
				return "releaseResource";
			case UdrData:
				return "UdrData";
			case CloseConnection:
				return "CloseConnection";
			case StopServer:
				return "StopServer";
		}

		return messageType.toString();
	}

	/**
	 * Pobierz treść błędu z struktury info w komunikacie
	 *
	 * @param info struktura info z komunikatu
	 * @return treść błędu lub null
	 * @throws pl.com.galnolix.udr.UdrException
	 */
	public static String getErrorMessage( UdrStruct info ) throws UdrException
	{
		return info.getString( "Message" );
	}

	/**
	 * Rozpoznaj typ wiadomości na podstawie nazwy z protokołu
	 *
	 * @param messageType typ wiadomości otrzymany
	 * @return typ komunikatu w wyliczeniu typów
	 * @throws Exception
	 */
	public static MessageType parseMessageType( String messageType ) throws Exception
	{
		// Linear scan over all values, None included, with case-insensitive matching. A null
		// messageType throws NullPointerException on the first comparison.
		for( int i = 0; i < MessageType.values().length; i++ )
			if( messageType.equalsIgnoreCase( toWireName( MessageType.values()[ i ] ) ) )
				return MessageType.values()[ i ];
		throw new Exception( "Nierozpoznany typ danych: " + messageType );
	}

	/**
	 * Funkcja tworzy nagłówek żądania
	 * @return nagłówek żądania
	 */
	public static UdrStruct createRequest()
	{
		MapStruct head = new MapStruct();
		// Id is the current time in milliseconds as a decimal string, so two requests created in
		// the same millisecond get the same Id.
		head.setString( "Id", Long.toString( ( new java.util.Date() ).getTime() ) );
		return head;
	}

	/**
	 * Nagłówek zawierający dane z iteratora
	 *
	 * @param iteratorId
	 * @param maxCount
	 * @param data
	 * @return nagłówek z iteratorem
	 */
	public static UdrStruct createIteratorResponse( Long iteratorId, Integer maxCount, UdrTable data )
	{
		MapStruct head = new MapStruct();
		// iteratorId and maxCount are unboxed here and below, so neither may be null.
		head.setBigDecimal( "IteratorId", new BigDecimal( iteratorId.longValue() ) );
		head.setInteger( "MaxCount", new Integer( maxCount.intValue() ) );
		head.setTable( "Data", data );
		head.setBoolean( "IsSuccess", new Boolean( true ) );

		return head;
	}

	/**
	 * Builds an iterator reply with an "Exception" struct and MaxCount 0 in place of a "Data"
	 * table. iteratorId is unboxed, so it must not be null.
	 */
	public static UdrStruct createErrorResponse( Long iteratorId, UdrException e )
	{
		MapStruct errorDetails = new MapStruct();
		errorDetails.setString( "Message", e.getMessage() );

		Throwable causeException = e.getCause();

		// normal string joining
		String causes = "";

		// Walks the whole cause chain and collects one message per line.
		while( causeException != null )
		{
			causes += causeException.getMessage();
			causes += System.getProperty( "line.separator" );

			causeException = causeException.getCause();
		}

		// True whenever e has any cause, because each loop pass appends at least a line separator.
		if( causes.length() > 0 )
			errorDetails.setString( "CauseMessage", e.getCause().getMessage() );

		MapStruct head = new MapStruct();
		head.setBigDecimal( "IteratorId", new BigDecimal( iteratorId.longValue() ) );
		head.setInteger( "MaxCount", new Integer( 0 ) );
		head.setStruct( "Exception", errorDetails );
		head.setBoolean( "IsSuccess", new Boolean( false ) );

		return head;
	}

	/**
	 * Informacje o zasobie, info własne
	 *
	 * @param resourceName nazwa zasobu
	 * @param resourceType typ zasobu
	 * @param warningTimeout czas do zgłoszenia braku odpowiedzi
	 * @param resourceVersion wersja aplikacji
	 * @param resourceDescription opis zasobu
	 * @return nagłówek z informacjami o zasobie
	 */
	public static UdrStruct createRegisterRequest( String resourceType, String resourceName,
		int warningTimeout,
		AppVersion resourceVersion,
		String resourceDescription )
	{
		MapStruct head = new MapStruct();
		head.setString( "ResourceName", resourceName );
		head.setString( "ResourceType", resourceType );
		head.setInteger( "ResourceTimeout", warningTimeout );
		head.setString( "ResourceDescription", resourceDescription );

		// When resourceVersion is null, AppVersion is left out entirely rather than stored as a
		// null field.
		if( resourceVersion != null )
			head.setStruct( "AppVersion", resourceVersion.toMap() );

		return head;
	}

	/**
	 * With a MapStruct, a missing NeedAnswer throws UdrException and a field holding null returns
	 * null.
	 */
	public static Boolean getNeedAnswer( UdrStruct info ) throws UdrException
	{
		return info.getBoolean( "NeedAnswer" );
	}

	public static UdrStruct createEmptyStruct()
	{
		return new MapStruct();
	}

	public static UdrStruct createOrgStruct( String orgiId )
	{
		MapStruct orgInfo = new MapStruct();
		orgInfo.setString( "OrgId", new String( orgiId ) );

		return orgInfo;
	}

	public static Boolean isSuccess( UdrStruct info ) throws UdrException
	{
		return info.getBoolean( "IsSuccess" );
	}

	public static UdrStruct createEmptyResponse()
	{
		return new MapStruct();
	}

	public static String getMessage( UdrStruct message )
		throws UdrException
	{
		return message.getString( "Message" );
	}

	public static Long getIteratorId( UdrStruct iteratorDetails ) throws UdrException
	{
		// Throws NullPointerException if IteratorId holds null. A fractional value is truncated by
		// longValue.
		return iteratorDetails.getBigDecimal( "IteratorId" ).longValue();
	}

	/**
	 * Pairs an iterator with the id that fetchRows matches to find it.
	 */
	public static interface IteratorHandle
	{
		public Long getIteratorId();
		public UdrIterator getIterator();
	}

	/**
	 * Zwraca kolejne wiersze z zadanego iteratora.
	 *
	 * @param iterators lista obecnych iteratorów
	 * @param iteratorId identyfikator iteratora
	 * @param maxCount maksymalna liczbna wierszy do zwrócenia
	 * @param loggerSql logger SQL
	 * @return tabela
	 * @throws UdrException
	 */
	public static UdrTable fetchRows( ArrayList<IteratorHandle> iterators, Long iteratorId, int maxCount, Logger loggerSql ) throws UdrException
	{
		// dane pobierające i zwracające (z połączenia)
		ArrayTable result = new ArrayTable( FieldType.STRUCT );

		int numRows = 0;

		UdrIterator resultIterator = null;
		int resultIteratorPosition = 0;
		// If several handles share the id, the last one wins. Its position is kept for removal
		// below.
		for( int i = 0; i < iterators.size(); i++ )
		{
			IteratorHandle handle = iterators.get( i );

			if( handle.getIteratorId().compareTo( iteratorId ) == 0 )
			{
				resultIterator = handle.getIterator();
				resultIteratorPosition = i;
			}
		}

		if( resultIterator == null )
			throw new UdrException( "Nie można przygotować tablicy structur - brak iteratora w liście." );

		try
		{
			while( resultIterator.hasNext() )
			{
				UdrStruct row = resultIterator.next();
				result.add( row );

				numRows++;

				// The count is checked after adding. If the iterator has any rows, at least one is
				// read even when maxCount is 0 or less.
				if( numRows >= maxCount )
					break;
			}

			// jeśli ilość wierszy mniejsza niż wymagana to iterator się wyczerpał
			// i należy go zamknąć i usunąć z listy
			if( numRows < maxCount )
			{
				resultIterator.close();
				// Removes by index, so the list must not change between the lookup and this call.
				iterators.remove( resultIteratorPosition );
			}

			return result;

		}
		catch( Throwable e )
		{
			// Any Throwable, Errors included, ends this iterator. It is logged, closed and
			// removed, then rethrown as UdrException.
			loggerSql.log( Level.SEVERE, "Wystąpił błąd przy pobieraniu danych z  iteratora [Id = " + iteratorId + "], Błędny iterator został usunięty z listy" );
			loggerSql.log( Level.SEVERE, "sql=" + resultIterator.getSql() );
			loggerSql.log( Level.SEVERE, e.getMessage(), e );

			resultIterator.close();
			iterators.remove( resultIteratorPosition );

			throw new UdrException( e.getMessage(), e );
		}
	}

	static private Long zero = new Long( 0 );

}
