/*
 * Describes the point-of-sale hardware the app runs on: PosModel lists the supported models, each
 * with a label and a version limit, and a DeviceProfile wraps one model to answer family
 * questions.
 */
package pl.com.galnolix.android.hardware;

import pl.com.galnolix.decimal.DecimalFactory;
import pl.com.galnolix.decimal.DecimalValue;

public class DeviceProfile
{
	public enum PosModel {
		Common("mPos", DecimalFactory.ONE),
		K17_Next("K17", DecimalFactory.ONE),
		K17_NextOnline("K17", DecimalFactory.ONE),
		K19_One("K17", DecimalFactory.ONE),
		K30_NextPro("NextPro", versionHigh),
		NexGo("NexGO", versionLow),
		Pax("Pax", versionLow),
		Sunmi("elzAPPos", DecimalFactory.ONE),
		SunmiPortrait("elzAPPos", DecimalFactory.ONE),
		K2Pay("K2Pay", DecimalFactory.ONE);

        private final DecimalValue versionLimit;
        private final String label;
		PosModel(String name, DecimalValue vLimit)
        {
            label = name;
            versionLimit = vLimit;
        }

		public boolean isOneOf(PosModel ... models)
		{
			// A null array yields false; matching uses identity, which is exact for enum
			// constants.
			if (models == null)
				return false;

			for (final PosModel model : models)
				if (model == this)
					return true;

			return false;
		}
	}

	private static final DecimalValue versionHigh = DecimalFactory.fromString("0.88");
    private static final DecimalValue versionLow = DecimalFactory.fromString("0.85");

	private PosModel model = null;

	public DeviceProfile(PosModel model)
	{
		this.model = model;
	}

	public boolean isNextFamily()
	{
		// The model must be non-null, because switching on a null enum throws
		// NullPointerException.
		switch (getModel())
		{
			case K17_Next:
			case K17_NextOnline:
			case K19_One:
			case K30_NextPro:
				return true;
			default:
				return false;
		}
	}

	public PosModel getModel()
	{
		return model;
	}

}
