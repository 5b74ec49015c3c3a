/*
 * Computes the loyalty points a sale earns for the default service, splitting them between the
 * customer's own account and an optional mother account. All work happens in the constructor: it
 * stops with zero totals when points are not saved locally or when a refund is not eligible.
 * Otherwise it builds the per-rule detail table, sums its rows into the two totals, adds zero rows
 * for empty totals and stamps account ids onto the rows. getPoints then wraps these values in a
 * TDefaultPointsInfo.
 */
package pl.com.galnolix.retail.loyalty.def;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.retail.loyalty.TLoyaltyPointsCalculation;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * pointsDetailTab stays null whenever the constructor returns early, and getPoints passes that
 * null on.
 */
class TDefaultLoyaltyPointsSession implements ILoyaltyPointsSession {

    private boolean locIsSavePointsLocal;
    private boolean locIsSupportCustomerAccount;
	private INumber points;
    private INumber pointsOnAccountMother;
    private INumber balance;
	private ILoyaltyPointsRule[] locPointsRules;
    private ISaleTransactionInfo locTransInfo;
	private TBaseUdrTable pointsDetailTab;
    protected IEventJournal locLog;

    public TDefaultLoyaltyPointsSession( ISaleTransactionInfo locTransInfo, INumber balance,
			boolean locIsSavePointsLocal, ILoyaltyPointsRule[] locPointsRules, UdrIdentifier locId, UdrIdentifier locIdMother, boolean locIsSupportCustomerAccount, IEventJournal locLog, boolean allowCalculatePointsOnRefund ) 
    {
        // These defaults are what getPoints reports when the constructor returns early below.
        points = TNumbersFactory.ZERO;
        pointsOnAccountMother = TNumbersFactory.ZERO;
        this.balance = TNumbersFactory.ZERO;
        this.locPointsRules = null;
        this.locTransInfo = null;
        pointsDetailTab = null;
        this.locLog = null;

        this.balance = balance;
        this.locIsSavePointsLocal = locIsSavePointsLocal;
		this.locTransInfo = locTransInfo;
		this.locPointsRules = locPointsRules;
        this.locIsSupportCustomerAccount = locIsSupportCustomerAccount;
        this.locLog = locLog;

        // Points are only calculated when they are saved locally.
        if( !locIsSavePointsLocal )
            return;
        // A refund is calculated only when allowCalculatePointsOnRefund and customer-account
        // support are both true.
        if ( locTransInfo.isReceiptRefund( ) && !( allowCalculatePointsOnRefund && locIsSupportCustomerAccount ) )
            return;
        pointsDetailTab = TLoyaltyPointsCalculation.calculatePoints( locTransInfo, locPointsRules, locIsSupportCustomerAccount, locIdMother );
        points = TNumbersFactory.ZERO; 
        for ( int i = 0; i < pointsDetailTab.getCount( ); i++ ) {
            UdrStruct locStr = ( UdrStruct )pointsDetailTab.getValue( i );
            try {
                INumber locPointsValue = TNumbersFactory.createNumber( locStr.getFieldBigDecimalValue( "PointsNumber" ) );
                boolean locCalculateOnMother = isCalculatePointsOnAccountMother( locStr );
                // A row counts toward the own total unless account support is on and the row is
                // flagged for the mother account. A flagged row with a null locIdMother is added
                // to neither total.
                if ( ( locIsSupportCustomerAccount && locCalculateOnMother == false ) || !locIsSupportCustomerAccount )
                    points = points.add( locPointsValue );
                else if ( locIdMother != null )
                    pointsOnAccountMother = pointsOnAccountMother.add( locPointsValue );
            }
            catch ( UdrException e ) {
				// A failing row is logged and skipped; the remaining rows are still summed.
				locLog.logEvent( Level.SEVERE, e.getMessage( ), e );
			}
        } 
        // Ordinal of the mother-account zero entry: 1 when a zero entry for the own account was added, otherwise 0
        int locMotherOrdinal = 0;
        // This also holds when positive and negative rows cancel out to zero.
        if ( points.isZero( ) ) {
			try {
                // calculatePointsZero may return null; then no row is added and the mother ordinal
                // stays 0.
                TBasicUdrStruct locPointsZero = TLoyaltyPointsCalculation.calculatePointsZero( locPointsRules );
                if ( locPointsZero != null ) {
                    locPointsZero.addBooleanValue( "CalculatePointsOnAccountMother", false );
                    locPointsZero.addIntegerValue( "Ordinal", 0 );
                    pointsDetailTab.addElement( locPointsZero );
                    locMotherOrdinal = 1;
                }
			}
            catch ( UdrException e ) {
				locLog.logEvent( Level.SEVERE, e.getMessage( ), e );
			}
		}
        // A zero mother row is added only when a mother account id was supplied.
        if ( pointsOnAccountMother.isZero( ) && locIdMother != null ) {
            try {
                TBasicUdrStruct locPointsZero = TLoyaltyPointsCalculation.calculatePointsZero( locPointsRules );
                if ( locPointsZero != null ) {
                    locPointsZero.addBooleanValue( "CalculatePointsOnAccountMother", true );
                    locPointsZero.addIntegerValue( "Ordinal", locMotherOrdinal );
                    pointsDetailTab.addElement( locPointsZero );
                }
            }
            catch ( UdrException e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage( ), e );
            }
        }
        // Every row, including the zero rows added above, gets both account ids, and the mother id
        // may be null.
        if ( locIsSupportCustomerAccount ) {
            for ( int i = 0; i < pointsDetailTab.getCount( ); i++ ) {
                TBasicUdrStruct busStr = UdrFactory.asBasicUdrStruct( ( UdrStruct )pointsDetailTab.getValue( i ) );
                try {
                    busStr.addIdentifierValue( "ReceiptPointsAccountId", locId );
                    busStr.addIdentifierValue( "ReceiptPointsAccountMotherId", locIdMother );
                    // The converted struct replaces the original row at the same index.
                    pointsDetailTab.setElement( i, busStr );
                }
                catch ( UdrException e ) {
                    locLog.logEvent( Level.SEVERE, e.getMessage( ), e );
                }
            }
        }
    }

    /**
     * Returns false whenever account support is off, and treats a missing flag field as false.
     */
    private boolean isCalculatePointsOnAccountMother( UdrStruct locStr ) throws UdrException {
        return locIsSupportCustomerAccount && locStr.hasField( "CalculatePointsOnAccountMother" ) && locStr.getFieldBooleanValue( "CalculatePointsOnAccountMother" );
    }

    @Override
    public ILoyaltyPointsInfo getPoints( ) throws ELoyaltyException {
        // A new info object is built on each call from the values fixed by the constructor.
        TDefaultPointsInfo locPoints = new TDefaultPointsInfo( balance, points, pointsDetailTab, locIsSupportCustomerAccount );
        locPoints.setPointsOnAccountMother( pointsOnAccountMother );
        return locPoints;
    }

    @Override
    public void waitForAnswer( long timeout ) throws ELoyaltyException {
        // The timeout is ignored; a local session never waits and only a non-local session fails
        // here.
        if ( !isSavePointsLocal( ) )
            throw new ELoyaltyException( "" );
    }

    @Override
    public boolean isSavePointsLocal( ) {
        return locIsSavePointsLocal;
    }

    @Override
    public void completed( ) {
        
    }
}
