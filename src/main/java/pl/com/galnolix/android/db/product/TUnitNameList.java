/*
 * Holds the units of measure read from a UDR iterator, each built in non-legacy mode, and finds
 * them by id, external id, name or list position. hasActive and hasNotActive keep the flags the
 * caller passes in; nothing checks them against the loaded elements.
 */
package pl.com.galnolix.android.db.product;

import java.util.List;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

/**
 * Lista jednostek miary.
 */
public class TUnitNameList extends TList<TUnitName>
{

	public final boolean hasActive;
	public final boolean hasNotActive;

	public TUnitNameList(UdrClosableIterator iterator, boolean hasActive, boolean hasNotActive) throws UdrException
	{
		super();
		this.hasActive = hasActive;
		this.hasNotActive = hasNotActive;
		// Non-legacy mode means stored precision codes 1 to 3 load as -3.
		while (iterator.next())
			add(new TUnitName(iterator.getCurrentValue(), false));
	}

	/**
	 * A linear scan where the first match wins; it returns null when nothing matches.
	 */
	public TUnitName getById(int id)
	{
		for (TUnitName un : getElements())
		{
			int unitNameId = un.getId();
			if (unitNameId == id)
				return un;
		}
		return null;
	}

	public TUnitName getByExternalId(String externalId)
	{
		for (TUnitName element : getElements())
		{
			String id = element.getExternalId();
			// The argument must be non-null, since equals is called on it; elements whose external
			// id is null simply do not match.
			if (externalId.equals(id))
				return element;
		}
		return null;
	}

	public TUnitName getByUnitName(String unitName)
	{
		for (TUnitName element : getElements())
			if (element.getUnitName().equals(unitName))
				return element;
		return null;
	}

	public int getPosById(int id)
	{
		// Stays -1 when no element has the id.
		int result = -1;
		List<TUnitName> elements = getElements();

		for (int i = 0; i < elements.size(); i++)
		{
			TUnitName element = elements.get(i);
			if (element.getId() == id)
			{
				result = i;
				break;
			}
		}

		return result;
	}

}
