/*
 * Drives the receiving side of a serial-port exchange with a Tango peer. handlePacket dispatches
 * each parsed packet. It answers the single-byte control signals (ENQ, ACK, NAK, EOT) on the
 * calling thread, and for start, clear and e-copy packets it starts a HandleTask worker thread.
 * The worker calls the ITangoListener to accept written data (setData) or to produce outgoing data
 * (getData). The control handlers steer the worker through the shared TTangoSerialPortState,
 * mainly State, DataMode, IsLastPacket and IsPacketConfirmed. A session opens with ENQ from idle,
 * which moves the state to CONNECTED; only then are start or clear packets accepted.
 */
package pl.com.galnolix.tango.engine.serialport;

import java.util.logging.Level;

import pl.com.galnolix.tango.ITangoListener;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoReciverException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;
import pl.com.galnolix.tango.packets.TETypeErrorCode;
import pl.com.galnolix.tango.packets.TPTypeECopyPacket;
import pl.com.galnolix.tango.packets.TSTypeClearPacket;
import pl.com.galnolix.tango.packets.TSTypeStartPacket;
import pl.com.galnolix.tango.packets.programming.TDType_$_OrderEx00;
import pl.com.galnolix.tango.packets.programming.TDType_$_OrderEx01;
import pl.com.galnolix.tango.packets.programming.TDType_0_TaxRates7;
import pl.com.galnolix.tango.packets.programming.TDType_2_EurRate;
import pl.com.galnolix.tango.packets.programming.TDType_A_Alert;
import pl.com.galnolix.tango.packets.programming.TDType_A_CurrencyChange;
import pl.com.galnolix.tango.packets.programming.TDType_A_CurrencyInfoPrintMode;
import pl.com.galnolix.tango.packets.programming.TDType_A_CustomMenuItems;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPManagerScheduleSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPManagerSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_FTPMessage;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkServices;
import pl.com.galnolix.tango.packets.programming.TDType_A_NetworkSettings;
import pl.com.galnolix.tango.packets.programming.TDType_A_Options;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx;
import pl.com.galnolix.tango.packets.programming.TDType_A_OptionsEx2;
import pl.com.galnolix.tango.packets.programming.TDType_B_Header;
import pl.com.galnolix.tango.packets.programming.TDType_B_HeaderEx;
import pl.com.galnolix.tango.packets.programming.TDType_C_AdvertisementText;
import pl.com.galnolix.tango.packets.programming.TDType_D_Cashier;
import pl.com.galnolix.tango.packets.programming.TDType_D_CashierEx;
import pl.com.galnolix.tango.packets.programming.TDType_D_Role;
import pl.com.galnolix.tango.packets.programming.TDType_D_RoleEx;
import pl.com.galnolix.tango.packets.programming.TDType_E_HALOTable;
import pl.com.galnolix.tango.packets.programming.TDType_G_DiscountsSettings;
import pl.com.galnolix.tango.packets.programming.TDType_G_Rebate;
import pl.com.galnolix.tango.packets.programming.TDType_G_RebateEx;
import pl.com.galnolix.tango.packets.programming.TDType_H_CashPayNotes;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroup;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUGroupEx50;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLULists;
import pl.com.galnolix.tango.packets.programming.TDType_H_PLUNotes;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx03;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUEx04;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLUListItems;
import pl.com.galnolix.tango.packets.programming.TDType_I_QuantityUnits;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCode;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCodeEx00;
import pl.com.galnolix.tango.packets.programming.TDType_J_KeysCodeEx01;
import pl.com.galnolix.tango.packets.programming.TDType_K_TaxRates6;
import pl.com.galnolix.tango.packets.programming.TDType_L_Clock;
import pl.com.galnolix.tango.packets.programming.TDType_N_TaxID;
import pl.com.galnolix.tango.packets.programming.TDType_P_ECRNo;
import pl.com.galnolix.tango.packets.programming.TDType__SellerEx00;
import pl.com.galnolix.tango.packets.programming.TDType_h_LinkedPLUCode;
import pl.com.galnolix.tango.packets.programming.TDType_h_LinkedPLUCodeEx00;
import pl.com.galnolix.tango.packets.programming.TDType_j_DiscountCardDef;
import pl.com.galnolix.tango.packets.programming.TDType_k_Receipt;
import pl.com.galnolix.tango.packets.programming.TDType_p_ECRStatusReport;
import pl.com.galnolix.tango.packets.programming.TDType_q_PaymentEX00;
import pl.com.galnolix.tango.packets.programming.TDType_q_PaymentEX01;
import pl.com.galnolix.tango.packets.programming.TDType_r_PLUChange;
import pl.com.galnolix.tango.packets.programming.TDType_s_FlagsEx;

/**
 * Keeps at most one worker reference at a time. Accepting a new start, clear or e-copy packet
 * overwrites taskRunnable and taskThread with the new worker; disconnect() is the only place that
 * stops a worker.
 */
public class TTangoSerialPortProtocol
{
	/**
	 * Target of every outgoing reaction: positive and negative confirmations, raw bytes,
	 * disconnects, task aborts and the startWACK/stopWACK calls placed around each listener call.
	 */
	private                     TTangoSerialPortEngine engine;
	
    /**
     * Worker for the current task and its thread. They are set when a start, clear or e-copy
     * packet is accepted and cleared by disconnect(). processDataPacket uses a non-null
     * taskRunnable as its only sign that a task is running.
     */
    private                     Thread taskThread          = null;
    private                     HandleTask taskRunnable    = null;
    /**
     * Application callback. It receives parsed programming data, produces report data, handles
     * start, reset and e-copy requests and is told when a task ends.
     */
    private                     ITangoListener listener    = null;
    /**
     * The control handlers write this object on the thread that calls handlePacket, and the worker
     * thread reads and writes the same object. Its flags are therefore the signals passed between
     * the two threads.
     */
    private volatile            TTangoSerialPortState state = null;
	

    /**
     * Package-private. It only stores the collaborators as given; no thread starts until a start,
     * clear or e-copy packet is accepted.
     */
    TTangoSerialPortProtocol( TTangoSerialPortEngine engine, ITangoListener listener, TTangoSerialPortState state )
    {
        this.engine   = engine;
        this.listener = listener;
        this.state    = state;
    }

    /**
     * Routes one received packet by its type. Control bytes update the state machine, START, CLEAR
     * and ECOPY may spawn a worker, and DATA is handed to the worker that is already running.
     * Exceptions from the handlers propagate to the caller unchanged.
     */
    public void handlePacket( TTangoPacket packet ) throws ETangoReciverException, ETangoDataProcessException
    {
        switch( packet.getType() )
        {
        case SEQ_ENQ:
            handleENQ();
            break;
        case SEQ_ACK:
            handleACK();
            break;
        case SEQ_NAK:
            handleNAK();
            break;
        case SEQ_EOT:
            handleEOT();
            break;
        case START_PACKET:
            processStartPacket( packet );
            break;
        case DATA_PACKET:
            processDataPacket( packet );
            break;
        case CLEAR_PACKET:
            processClearPacket( packet );
            break;
        case ECOPY_PACKET:
            processECopyPacket( packet );
            break;
        // EMPTY packets get no reply at all. An unknown type, handled below, is answered with a
        // negative confirmation.
        case EMPTY:
            break;
        default:
            engine.sendConfirmation( false );
            break;
        }
    }

    /**
     * Opens a session, but only from STATE_IDLE; in any other state the peer gets a negative
     * confirmation and the state is left untouched. On success the flags, the retry counter and
     * lastSendPacket from any earlier exchange are reset. Without this, a stale IsLastPacket=true
     * would make the first ACK of a new get transfer disconnect before anything was sent.
     */
    private void handleENQ() throws ETangoReciverException
    {
        if( state.State == TTangoSerialPortState.TANGO_COMM_STATE.STATE_IDLE ) {
            engine.sendConfirmation( true );
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_CONNECTED;
  			state.Mode = TTangoSerialPortState.TANGO_COMM_MODE.MODE_CONNECTING;
            state.IsDataProcess = false;
            state.IsLastPacket = false;
            state.IsPacketConfirmed = false;
            state.RetryCount = 0;
            state.lastSendPacket = null;
        } else
            engine.sendConfirmation( false );
    }

    /**
     * Handles the peer's positive acknowledgement, clearing the retry counter first because the
     * last exchange succeeded. In STATE_ERROR the first ACK sends the error packet; that packet
     * sets IsLastPacket, so the following ACK disconnects. In STATE_RESETTING an ACK ends the
     * session. In all other states the reaction depends on the direction recorded by
     * checkStartPacketHandling.
     */
    private void handleACK() throws ETangoReciverException
    {
        state.RetryCount = 0;
        switch( state.State ) {
        case STATE_ERROR:
            if( state.IsLastPacket )
                engine.disconnect();
            else
                sendErrorPacket();
            break;
        case STATE_RESETTING:
            engine.disconnect();
            break;
        default:
            switch( state.DataMode ) {
            case TRANSIMSION_SET:
                engine.sendByte( (byte)4 );
                break;
            case TRANSIMSION_GET:
                //get data
            case TRANSIMSION_GET_AND_RESET:
                // The peer accepted what the worker sent, and the listener learns this through
                // dataConfirmation. If getData marked that packet as the last one, the session
                // ends. Otherwise IsPacketConfirmed is raised, and that flag is the only signal
                // that lets the worker's get loop fetch and send the next packet.
                state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_ACCEPTED;
                engine.startWACK();
                listener.dataConfirmation();
                engine.stopWACK();

                if( state.IsLastPacket )
                    engine.disconnect();
                else
                    state.IsPacketConfirmed = true;
                break;    
            }
            break;
        }
    }

    /**
     * Handles a negative acknowledgement. While idle it only clears IsBusy. In a get transfer the
     * packet in state.lastSendPacket is sent again. Trace: the first NAK raises RetryCount to 1
     * and resends, the second to 2 and the third to 3, each resending; the fourth raises it to 4
     * and disconnects. An ACK or EOT in between resets the count to 0. In set mode a NAK ends the
     * session.
     */
    private void handleNAK() throws ETangoReciverException
    {
        switch( state.State ) {
        case STATE_IDLE:
            state.IsBusy = false;
            break;
        default:
            switch( state.DataMode ) {
            case TRANSIMSION_GET:
            case TRANSIMSION_GET_AND_RESET:
                state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_REJECTED;
                state.RetryCount++;
                // resend the last packet at most 3 times
                if( state.RetryCount <= 3 )
                    engine.sendByte( state.lastSendPacket );
                else
                    engine.disconnect();
                break;
            default:
                engine.disconnect();
                break;
            }
            break;
        }
    }

    /**
     * Handles end of transmission from the peer and clears the retry counter. In STATE_ERROR or
     * STATE_RESETTING the answer is the single byte 5, and while idle only IsBusy is cleared. An
     * EOT ends the session right after the ENQ handshake (STATE_CONNECTED) and in a set transfer.
     */
    private void handleEOT() throws ETangoReciverException
    {
        state.RetryCount = 0;
        switch( state.State ) {
        case STATE_ERROR:
            engine.sendByte( (byte)5 );
            break;
        case STATE_RESETTING:
            engine.sendByte( (byte)5 );
            break;
        case STATE_IDLE:
            state.IsBusy = false;
            break;
        case STATE_CONNECTED:
            engine.disconnect();
            break;
        default:
            switch( state.DataMode ) {
            case TRANSIMSION_SET:
                engine.disconnect();
                break;
            case TRANSIMSION_GET:
                //get data
            case TRANSIMSION_GET_AND_RESET:
                // The worker sets STATE_PACKET_SENT just before sending, and an ACK or NAK
                // replaces it with PACKET_ACCEPTED or PACKET_REJECTED. An EOT while a sent packet
                // has not yet been answered therefore disconnects; in any other get state the peer
                // receives the byte 5.
                if( state.State == TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_SENT )
                    engine.disconnect();
                else
                    engine.sendByte( (byte)5 );
                break;
            }
            break;
        }
    }

    /**
     * Accepted only right after the ENQ handshake (STATE_CONNECTED). The state moves to
     * DATA_HANDLE before the worker starts, so a second start packet gets a negative confirmation.
     * The worker, not this thread, calls the listener and sends the ACK for the start packet, so
     * this call returns as soon as the thread is started. The HandleTask constructor declares
     * ETangoDataProcessException, which would reach handlePacket's caller.
     */
    public void processStartPacket( TTangoPacket packet ) throws ETangoReciverException, ETangoDataProcessException
    {
        if( state.State == TTangoSerialPortState.TANGO_COMM_STATE.STATE_CONNECTED ) {
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_DATA_HANDLE;
            taskRunnable = new HandleTask( new TSTypeStartPacket( packet ) );
            taskThread = new Thread( taskRunnable, "TTangoSerialPortProtocol - HandleDataTask" );
            taskThread.start();
        } else
            engine.sendConfirmation( false );
    }

    /**
     * Hands a data packet to the running worker. It tests only whether a task exists, not the
     * state. A packet arriving before the worker consumed the previous one replaces it in the
     * slot. In set mode the worker later moves the state from PACKET_RECEIVED to PACKET_ACCEPTED
     * once setData succeeds.
     */
    public void processDataPacket( TTangoPacket packet ) throws ETangoReciverException
    {
        if( taskRunnable != null ) {
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_RECEIVED;
            taskRunnable.setPacketToProcess( packet );
        }else
            engine.sendConfirmation( false );
    }
        
    /**
     * Clear (reset) requests are also accepted only from STATE_CONNECTED. STATE_RESETTING then
     * makes the peer's next ACK disconnect and an EOT answer with byte 5. The worker runs the
     * listener's reset handler once and confirms.
     */
    public void processClearPacket( TTangoPacket packet ) throws ETangoReciverException, ETangoDataProcessException
    {
        if( state.State == TTangoSerialPortState.TANGO_COMM_STATE.STATE_CONNECTED ) {
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_RESETTING;
            taskRunnable = new HandleTask( new TSTypeClearPacket( packet ) );
            taskThread = new Thread( taskRunnable, "TTangoSerialPortProtocol - HandleResetTask" );
            taskThread.start();
        }else
            engine.sendConfirmation( false );
    }

    /**
     * Unlike start and clear, an e-copy request is accepted from STATE_IDLE with no ENQ handshake
     * first. STATE_ECOPY then causes a second request to be refused. The worker streams e-copy
     * packets until it is stopped.
     */
    public void processECopyPacket( TTangoPacket packet ) throws ETangoReciverException, ETangoDataProcessException
    {
        if( state.State == TTangoSerialPortState.TANGO_COMM_STATE.STATE_IDLE ) {
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_ECOPY;
            taskRunnable = new HandleTask( new TPTypeECopyPacket( packet ) );
            taskThread = new Thread( taskRunnable, "TTangoSerialPortProtocol - HandleECopyTask" );
            taskThread.start();
        } else
            engine.sendConfirmation( false );
    }

    /**
     * Applies one received data packet in set mode. It wraps the packet in the matching TDType
     * class and passes it to the listener setter chosen by task type and, for grouped types, by
     * subtype. The packet's task type must equal state.Type, which was recorded from the start
     * packet; otherwise it throws EXCEPTION_01. Any exception here makes the worker abort the
     * task, so that packet is never acknowledged.
     */
    private void setData( TTangoPacket packet ) throws ETangoDataProcessException
    {
        if( state.Type != packet.getTaskType() )
            throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_01 );
        // Every branch ends in break or throw, so unlike getData no case falls into the next. An
        // unknown task type, or a subtype not listed for a grouped type, raises EXCEPTION_13.
        switch( packet.getTaskType() ) {
        case SELLER:
            // SELLER accepts only the SELLER_EX00 subtype; even BASIC is rejected.
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.SELLER_EX00 ) {
                listener.setSellerEx00( new TDType__SellerEx00( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case ORDER:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX00 ) {
                listener.setOrderEx00( new TDType_$_OrderEx00( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX01 ) {
                listener.setOrderEx01( new TDType_$_OrderEx01( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case TAX_RATES7:
            // Single-form types such as TAX_RATES7, CLOCK or RECEIPT wrap the packet whatever its
            // subtype.
            listener.setTaxRates7( new TDType_0_TaxRates7( packet ) );
            break;
        case EUR_RATE:
            listener.setEurRate( new TDType_2_EurRate( packet ) );
            break;            
        case OPTIONS:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setOptions( new TDType_A_Options( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX ) {
                listener.setOptionsEx( new TDType_A_OptionsEx( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ALERT ) {
                listener.setAlert( new TDType_A_Alert( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CUSTOM_MENU_ITEMS ) {
                listener.setCustomMenuItems( new TDType_A_CustomMenuItems( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SETTINGS ) {
                listener.setNetworkSettings( new TDType_A_NetworkSettings( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SERVICES ) {
                listener.setNetworkServices( new TDType_A_NetworkServices( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SETTINGS ) {
                listener.setFTPManagerSettings( new TDType_A_FTPManagerSettings( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SCHEDULE_SETTINGS) {
                listener.setFTPManagerScheduleSettings( new TDType_A_FTPManagerScheduleSettings( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MESSAGE) {
               listener.setFTPMessage( new TDType_A_FTPMessage( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX2) {
                listener.setOptionsEx2( new TDType_A_OptionsEx2( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_CHANGE) {
                listener.setCurrencyChange( new TDType_A_CurrencyChange( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_INFO_PRINT_MODE) {
                listener.setCurrencyInfoPrintMode( new TDType_A_CurrencyInfoPrintMode( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case HEADER:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setHeader( new TDType_B_Header( packet ) );

                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.HEADER_EX ) {
                listener.setHeaderEx( new TDType_B_HeaderEx( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case ADVERTISEMENT_TEXT:
            listener.setAdvertisementText( new TDType_C_AdvertisementText( packet ) );
            break;
        case CASHIER:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setCashier( new TDType_D_Cashier( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_EX ) {
                listener.setCashierEx( new TDType_D_CashierEx( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE ){
                listener.setRole( new TDType_D_Role( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE_EX ){            
                listener.setRoleEx( new TDType_D_RoleEx( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case HALO_TABLE:
            listener.setHALOTable( new TDType_E_HALOTable( packet ) );
            break;
        case DISCOUNTS:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setDiscountsSettings( new TDType_G_DiscountsSettings( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE ) {
                listener.setRebate( new TDType_G_Rebate( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE_EX ) {
                listener.setRebateEx( new TDType_G_RebateEx( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case LINKED_PLU_CODE:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setLinkedPLUCode( new TDType_h_LinkedPLUCode( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.LINKED_PLU_CODE_EX00 ) {
                listener.setLinkedPLUCodeEx00( new TDType_h_LinkedPLUCodeEx00( packet ) );
                break;
            }else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case PLU_GROUP:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setPLUGroup( new TDType_H_PLUGroup( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LISTS ) {
                listener.setPLULists( new TDType_H_PLULists( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_NOTES ) {
                listener.setPLUNotes( new TDType_H_PLUNotes( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHPAY_NOTES ) {
                listener.setCashPayNotes( new TDType_H_CashPayNotes( packet ) );
                break;            
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX) {
            	listener.setPLUGroupEx50( new TDType_H_PLUGroupEx50( packet ) );
            	break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case PLU:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setPLU( new TDType_I_PLU( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX ) {
                listener.setPLUEx( new TDType_I_PLUEx( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS ) {
                listener.setQuantityUnits( new TDType_I_QuantityUnits( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS ) {
                listener.setPLUListItems( new TDType_I_PLUListItems( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03 ) {
                listener.setPLUEx03( new TDType_I_PLUEx03( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04) {
                listener.setPLUEx04( new TDType_I_PLUEx04( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case DISCOUNT_CARD_DEF:
            listener.setDiscountCardDef( new TDType_j_DiscountCardDef( packet ) );
            break;
        case KEYS_CODE:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                listener.setKeysCode( new TDType_J_KeysCode( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX00 ) {
                listener.setKeysCodeEx00( new TDType_J_KeysCodeEx00( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX01) {
                listener.setKeysCodeEx01( new TDType_J_KeysCodeEx01( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case RECEIPT:
            listener.setReceipt( new TDType_k_Receipt( packet ) );
            break;
        case TAX_RATES6:
            listener.setTaxRates6( new TDType_K_TaxRates6( packet ) );
            break;
        case CLOCK:
            listener.setClock( new TDType_L_Clock( packet ) );
            break;
        case TAX_ID__FISCAL_INFO_REPORT:
            listener.setTaxID( new TDType_N_TaxID( packet ) );
            break;
        case ECR_NO:
            listener.setECRNo( new TDType_P_ECRNo( packet ) );
            break;
        case ECR_STATUS_REPORT:
            listener.setECRStatusReport( new TDType_p_ECRStatusReport( packet ) );
            break;
        case PAYMENT:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX00 ) {
                listener.setPaymentEX00( new TDType_q_PaymentEX00( packet ) );
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX01 ) {
                listener.setPaymentEX01( new TDType_q_PaymentEX01( packet ) );
                break;
            } else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        case PLU_CHANGE:
            listener.setPLUChange( new TDType_r_PLUChange( packet ) );
            break;
        case FLAGS_EX:
            listener.setFlagsEx( new TDType_s_FlagsEx( packet ) );
            break;
        default:
            throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        }
    }

    /**
     * Produces the next outgoing packet for a get transfer by asking the listener for the result
     * named by the start packet's task type and subtype. Several cases end without break when no
     * subtype matches, so control runs into the next case's tests. For example, DISCOUNTS with
     * subtype PLU_EX passes the LINKED_PLU_CODE and PLU_GROUP tests and returns getPLUEx(). Other
     * cases end in a final else instead.
     */
    private TTangoPacket getData( TSTypeStartPacket packet ) throws ETangoDataProcessException
    {        
        ITangoResult result;
        switch( packet.getTaskType() ) {
        // SELLER ignores the subtype and always asks for the EX00 form.
        case SELLER:
            result = listener.getSellerEx00();
            break;
        case ORDER:
            // An ORDER subtype other than EX00 or EX01 yields null. The end of this method turns a
            // null result into a new default packet marked as last.
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX00 )
                result = listener.getOrderEx00();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ORDER_EX01 )
                result = listener.getOrderEx01();
            else
                result = null;
            break;
        case TAX_RATES7:
            result = listener.getTaxRates7();
            break;
        case EUR_RATE:
            result = listener.getEurRate();
            break;
        case OPTIONS:
            // Within OPTIONS the HEADER_EX subtype is also served, and any subtype not listed
            // returns getAdvertisementText().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC )
                result = listener.getOptions();
            else
                if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX )
                    result =  listener.getOptionsEx();
                else if (packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ALERT )
                    result =  listener.getAlert();
                else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CUSTOM_MENU_ITEMS )
                    result =  listener.getCustomMenuItems();
                else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SETTINGS ) {
                    result = listener.getNetworkSettings();
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.NETWORK_SERVICES ) {
                    result = listener.getNetworkServices();
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SETTINGS ) {
                    result = listener.getFTPManagerSettings();
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MANAGER_SCHEDULE_SETTINGS){
                    result = listener.getFTPManagerScheduleSettings();          
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FTP_MESSAGE) {
                    result = listener.getFTPMessage();      
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.OPTIONS_EX2) {
                    result = listener.getOptionsEx2();
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_CHANGE){
                    result = listener.getCurrencyChange();
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CURRENCY_INFO_PRINT_MODE){
                    result = listener.getCurrencyInfoPrintMode();
                } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.HEADER_EX ){
                    result = listener.getHeaderEx();
                } else{
                    result = listener.getAdvertisementText();
                }                    
            break;
        case HEADER:
            // Any HEADER subtype other than BASIC or HEADER_EX also returns
            // getAdvertisementText().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC )
                result = listener.getHeader();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.HEADER_EX )
                result = listener.getHeaderEx();
            else
                result = listener.getAdvertisementText();
            break;
        case ADVERTISEMENT_TEXT:
            result = listener.getAdvertisementText();
            break;
        case CASHIER:
            // A CASHIER subtype not listed returns getHALOTable().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC )
                result = listener.getCashier();
            else 
                if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_EX )
                    result =  listener.getCashierEx();
                else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE )
                    result = listener.getRole();
                else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.ROLE_EX )             
                    result = listener.getRoleEx();
                else
                    result = listener.getHALOTable();
            break;            
        case HALO_TABLE:
            result = listener.getHALOTable();
            break;
        // No break follows the last test. An unmatched subtype continues through the
        // LINKED_PLU_CODE, PLU_GROUP and PLU tests and finally reaches DISCOUNT_CARD_DEF, which
        // always yields getDiscountCardDef().
        case DISCOUNTS:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getDiscountsSettings();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE ) {
                result = listener.getRebate();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.REBATE_EX ) {
                result =  listener.getRebateEx();
                break;
            }
            // other subtypes fall through
        case LINKED_PLU_CODE:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getLinkedPLUCode();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.LINKED_PLU_CODE_EX00 ) {
                result =  listener.getLinkedPLUCodeEx00();
                break;
            }
            // other subtypes fall through
        case PLU_GROUP:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getPLUGroup();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LISTS ) {
                result =  listener.getPLULists();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_NOTES ) {
                result =  listener.getPLUNotes();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHPAY_NOTES ) {
                result =  listener.getCashPayNotes();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_GROUP_EX ) {
            	result =  listener.getPLUGroupEx50();
            	break;
            }
            // other subtypes fall through
        case PLU:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getPLU();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX ) {
                result =  listener.getPLUEx();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.QUANTITY_UNITS ) {
                result =  listener.getQuantityUnits();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_LIST_ITEMS ) {
                result =  listener.getPLUListItems();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX03 ) {
                result =  listener.getPLUEx03();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PLU_EX04 ) {
                result = listener.getPLUEx04();
                break;
            }
            // other subtypes fall through
        case DISCOUNT_CARD_DEF:
            result =  listener.getDiscountCardDef();
            break;
        case KEYS_CODE:
            // A KEYS_CODE subtype not listed returns getTaxRates6().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC )
                result = listener.getKeysCode();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX00 )
                result =  listener.getKeysCodeEx00();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.KEYS_CODE_EX01 )
                result =  listener.getKeysCodeEx01();
            else
                result = listener.getTaxRates6();
            break;
        case RECEIPT:
            // Here RECEIPT reads reports (getReceiptReport and its EX00 and EX01 forms), while
            // setData passes RECEIPT to setReceipt. A subtype not listed returns
            // getHourlyReport().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC )
                result = listener.getReceiptReport();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.RECEIPT_EX00 )
                result =  listener.getReceiptReportEx00();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.RECEIPT_EX01 )
                result =  listener.getReceiptReportEx01();
            else
                result = listener.getHourlyReport();
            break;
        case TAX_RATES6:
            result = listener.getTaxRates6();
            break;
        case CLOCK:
            result = listener.getClock();
            break;
        case DAILY_REPORT:
            result = listener.getDailyReport();
            break;
        case DAILY_REPORTV2:
            result = listener.getDailyReportV2();
            break;
        case LAST_DAILY_REPORT:
            result = listener.getLastDailyReport();
            break;
        case LAST_DAILY_REPORTV2:
            result = listener.getLastDailyReportV2();
            break;
        case ECR_NO:
            result =  listener.getECRNo();
            break;
        case PERIOD_BY_DATE_REPORT:
            result = listener.getPeriodByDateReport();
            break;
        case PERIOD_BY_DATE_REPORT_V2:
            // An unmatched subtype continues into the PERIOD_BY_NO_REPORT_V2 tests. There an EX00
            // or EX01 by-number subtype selects a by-number report, and anything else throws
            // EXCEPTION_13.
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getPeriodByDateReportV2();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_DATE_REPORT_V2_EX00) {
                result = listener.getPeriodByDateReportV2Ex00();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_DATE_REPORT_V2_EX01) {
                result = listener.getPeriodByDateReportV2Ex01();
                break;
            }
            // other subtypes fall through
        case PERIOD_BY_NO_REPORT_V2:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC )
                result = listener.getPeriodByNoReportV2();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX00)
                result = listener.getPeriodByNoReportV2Ex00();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PERIOD_BY_NO_REPORT_V2_EX01)
                result = listener.getPeriodByNoReportV2Ex01();
            else
                throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
            break;
        case SUMMARY_BY_DATE_REPORT_V2:
            result = listener.getSummaryByDateReportV2();
            break;
        case PERIOD_BY_NO_REPORT:
            result = listener.getPeriodByNoReport();
            break;
        case SUMMARY_BY_NO_REPORT:
            result = listener.getSummaryByNoReport();
            break;
        case SUMMARY_BY_NO_REPORT_V2:
            result = listener.getSummaryByNoReportV2();
            break;
        case ECR_STATUS_REPORT:
            result = listener.getECRStatusReport();
            break;
        case DEPOSIT_REPORT:
            result =  listener.getDepositReport();
            break;
        case PAYMENT:
            // A PAYMENT subtype not listed returns getFlagsEx().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX00 )
                result = listener.getPaymentEX00();
            else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.PAYMENT_EX01 )
                result = listener.getPaymentEX01();
            else
                result = listener.getFlagsEx();
            break;
        case VERSION_REPORT:
            result = listener.getVersionReport();
            break;
        case FLAGS_EX:
            result =  listener.getFlagsEx();
            break;
        case ECOPY_DATA:
            result =  listener.getECopyData();
            break;
        case SELLER_REP:
            // Any other subtype continues into the UNIQUE_ID_REPORT_EX tests, so BASIC yields
            // getUniqueIDReportEx(). A subtype matching none of them ends at
            // getSummaryByDateReport().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.SELLER_REP_EX00) {
                result = listener.getSellerRepEx00();
                break;
            }
            // other subtypes fall through
        case UNIQUE_ID_REPORT_EX:
            // Unmatched subtypes end at SUMMARY_BY_DATE_REPORT, which has no subtype test.
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getUniqueIDReportEx();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.UNIQUE_ID_REPORT_EX00) {
                result = listener.getUniqueIDReportEx00();
                break;
            }
            // other subtypes fall through
        case SUMMARY_BY_DATE_REPORT:
            result = listener.getSummaryByDateReport();
            break;
        case CASH_REPORT_EX2:
            result = listener.getCashReportEx2();
            break;
        case CASHIER_REPORT_EX2:
            result =  listener.getCashierReportEx2();
            break;
        case HOURLY_REPORT:
            result = listener.getHourlyReport();
            break;
        case UNIQUE_ID_REPORT:
            result = listener.getUniqueIDReport();
            break;
        case CASHIER_REPORT_EX:
            // An unmatched subtype runs on through the TAX_ID__FISCAL_INFO_REPORT and
            // CASH_REPORT_EX tests and ends at getReceiptOld(). By the same chain,
            // TAX_ID__FISCAL_INFO_REPORT with subtype BASIC returns getCashReportEx().
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getCashierReportEx();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_REPORT_EX00) {
                result =  listener.getCashierReportEx00();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASHIER_REPORT_EX01) {
                result =  listener.getCashierReportEx01();
                break;
            }
            // other subtypes fall through
        case TAX_ID__FISCAL_INFO_REPORT:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.FISCAL_INFO_REPORT_EX00 ) {
                result =   listener.getFiscalInfoReportEx00();
                break;
            }
            // other subtypes fall through
        case CASH_REPORT_EX:
            if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.BASIC ) {
                result = listener.getCashReportEx();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX00) {
                result =  listener.getCashReportEx00();
                break;
            } else if( packet.getTaskSubType() == TTangoPacket.TASK_SUBTYPE.CASH_REPORT_EX01) {
                result =  listener.getCashReportEx01();
                break;
            }
            // other subtypes fall through
        case RECEIPT_OLD:
            result =  listener.getReceiptOld();
            break;
        case CASH_REPORT:
            result = listener.getCashReport();
            break;
        case CASHIER_REPORT:
            result =  listener.getCashierReport();
            break;
        case PLU_GROUP_REPORT:
            result = listener.getPLUGroupReport();
            break;
        case PLU_REPORT:
            result = listener.getPLUReport();
            break;
        case DEAD_PLU_REPORT:
            result =  listener.getDeadPLUReport();
            break;
        default:
            throw new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_13 );
        }
        // A null result forces IsLastPacket to true and returns a new default TTangoPacket.
        // Otherwise the result sets IsLastPacket. handleACK reads that flag once the peer
        // acknowledges this packet and either disconnects or lets the worker send more.
        TTangoPacket resultPacket;
        if( result != null ) {
            state.IsLastPacket = result.isLastPacket();
            resultPacket = result.getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT );
        } else {
            state.IsLastPacket = true;
            resultPacket = new TTangoPacket();
        }
        return resultPacket;
    }

    /**
     * Worker that runs one task on its own thread. Each constructor sets one of startPacket,
     * resetPacket and ecopyPacket, and run() tests them in that order. execute is volatile so that
     * stop(), called from another thread, ends the loops.
     */
    class HandleTask implements Runnable
    {
        volatile boolean execute                        = true;
        TTangoPacket.PACKET_TYPE taskType               = null;
        TSTypeStartPacket startPacket                   = null;
        TSTypeClearPacket resetPacket                   = null;
        TPTypeECopyPacket ecopyPacket                   = null;
        /**
         * Handoff slot filled by processDataPacket on the receiving thread and emptied by the
         * set-mode loop after setData; null means nothing is waiting.
         */
        TTangoPacket packetToProcess                    = null;

        HandleTask( TPTypeECopyPacket ecopyPacket ) throws ETangoDataProcessException
        {
            this.ecopyPacket = ecopyPacket;
        }

        HandleTask( TSTypeClearPacket resetPacket ) throws ETangoDataProcessException
        {
            this.resetPacket = resetPacket;
        }

        HandleTask( TSTypeStartPacket startPacket ) throws ETangoDataProcessException
        {
            this.startPacket = startPacket;
        }

        /**
         * Runs the task until it finishes or until stop(). Each catch calls stopWACK again because
         * a failure may fall between startWACK and stopWACK. Data errors are logged and abort the
         * task with their own code, and receiver errors only disconnect. Any other Exception or
         * Error aborts with EXCEPTION_0E, so every failure is reported to the engine before the
         * thread ends.
         */
        @Override
        public void run()  {
            try {
                if( startPacket != null ) {
                    // Records direction, task type, subtype and range in the shared state before
                    // anything else. setData, the ACK, NAK and EOT handlers and sendErrorPacket
                    // all read these fields.
                    checkStartPacketHandling( startPacket );
                    engine.startWACK();
                    listener.handleStartPacket( startPacket );
                    engine.stopWACK();
                    // The start packet is acknowledged only after the listener has handled it. An
                    // exception from handleStartPacket skips this ACK and aborts the task instead.
                    engine.sendConfirmation( true );
                    TTangoPacket packet;

                    // Polls repeatedly: in set mode for a packet in packetToProcess, in get modes
                    // for IsPacketConfirmed. The transmission type is read from the start packet
                    // on each pass. The loop ends only when stop() clears execute.
                    while( execute ) {
                        switch( startPacket.getTransmissionType() ) {
                        case TRANSIMSION_SET:
                            if( packetToProcess != null ) {
                                engine.startWACK();
                                // The listener setter runs on this worker thread, so a slow
                                // listener delays the ACK for this packet but not the reading of
                                // further control bytes.
                                setData( packetToProcess );
                                engine.stopWACK();
                                // Cleared so that the next pass waits for a new packet instead of
                                // applying this one again.
                                packetToProcess = null;
                                // The positive confirmation goes out only after setData returns. A
                                // listener failure therefore leads to abortTask and never to an
                                // ACK for bad data. The state is set before the ACK, which the
                                // peer may answer at once.
                                state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_ACCEPTED;
                                engine.sendConfirmation( true );
                            }
                            break;
                        case TRANSIMSION_GET:
                        case TRANSIMSION_GET_AND_RESET:
                            // Nothing is sent until handleACK raises this flag, which happens on
                            // an ACK while IsLastPacket is false. The first such ACK can arrive
                            // right after the start packet was confirmed, since handleENQ left
                            // IsLastPacket false.
                            if( state.IsPacketConfirmed ) {
                                engine.startWACK();
                                packet = getData( startPacket );
                                engine.stopWACK();

                                if( packet.getType() == TTangoPacket.PACKET_TYPE.EMPTY ) {
                                    // no more data to send
                                    engine.disconnect();
                                    // Cleared so that the loop does not call getData again while
                                    // it keeps spinning until stop() is called.
                                    state.IsPacketConfirmed = false;
                                } else {
                                    // The new state and the cleared flag are set before sending.
                                    // An ACK may arrive as soon as the packet is out, and
                                    // handleACK must raise the flag after it was cleared here, or
                                    // the next packet would never be sent.
                                    state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_SENT;
                                    state.IsPacketConfirmed = false;
                                    engine.sendByte( packet );
                                }
                            }
                        }
                    }
                } else if( resetPacket != null ) {
                    // A clear task records its parameters, runs the listener's reset handler once
                    // and confirms. There is no loop, so the thread ends here while the state
                    // stays RESETTING for the peer's next ACK or EOT.
                    checkClearPacketHandling( resetPacket );
                    engine.startWACK();
                    listener.handleResetPacket( resetPacket );
                    engine.stopWACK();
                    engine.sendConfirmation( true );
                } else if( ecopyPacket != null ) {
                    // The e-copy branch records no parameters, so state.Type and state.DataMode
                    // keep whatever values they had before.
                    engine.startWACK();
                    listener.handleECopyPacket( ecopyPacket );
                    engine.stopWACK();
                    TPTypeECopyPacket packet;
                    // Asks the listener for packets until stop(). A null answer requests a
                    // disconnect and the loop asks again on its next pass until execute is
                    // cleared. A packet marked last is sent first, and then a disconnect is
                    // requested.
                    while( execute ) {
                        engine.startWACK();
                        packet = listener.getECopyPacket();
                        engine.stopWACK();
                        if( packet == null ) {
                            engine.disconnect();
                            continue;
                        }
                        engine.sendByte( packet.getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT ) );
                        if( packet.isLastPacket() )
                            engine.disconnect();
                    }
                }
            } catch( ETangoDataProcessException ex ) {
                engine.stopWACK();
                // Logs the failure at SEVERE with the exception's description and its packet, then
                // hands the same exception to abortTask.
                engine.driverJournal.logEvent( Level.SEVERE, "B\u0142\u0105d przetwarzania danych (" + ex.getErrorDescription() + "): " + ex.getPacket());
                engine.abortTask( ex);
            } catch( ETangoReciverException ex ) {
                // Receiver errors come from the engine's send and disconnect calls; they end the
                // session without an abort report.
                engine.stopWACK();
                engine.disconnect();
            }         
            catch( java.lang.Exception ex )
            {
                // Any other failure, such as a runtime exception thrown by a listener, is reported
                // as EXCEPTION_0E.
                engine.stopWACK();
                engine.abortTask( new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E ) );
            }
            catch( java.lang.Throwable ex )
            {
                // Errors that are not Exceptions are caught as well and reported the same way.
                engine.stopWACK();
                engine.abortTask( new ETangoDataProcessException( ETangoDataProcessException.EXCEPTION_TYPE.EXCEPTION_0E ) );
            }
        }
        /**
         * Only clears execute. A listener call in progress runs to completion, and the loop exits
         * at its next check.
         */
        public void stop(){
            execute = false;
        }
        
        /**
         * Called on the receiving thread; the worker picks the packet up on its next set-mode
         * pass.
         */
        public void setPacketToProcess( TTangoPacket packetToProcess ){
            this.packetToProcess = packetToProcess;
        }
    }
    
    /**
     * Stops the current worker and drops both references. The thread is not joined, so it may
     * still be finishing a listener call when this returns.
     */
    public void disconnect(){
        if( taskRunnable != null ){
            taskRunnable.stop();    
            taskRunnable = null;
        }
        if( taskThread != null )        
            taskThread = null;
        // endOfTask is skipped only in STATE_CONNECTED, the state between the ENQ handshake and
        // the acceptance of a start or clear packet. A session that ends there started no task.
        if( state.State != TTangoSerialPortState.TANGO_COMM_STATE.STATE_CONNECTED )
            listener.endOfTask();    
    }

    /**
     * Copies the start packet's transmission type, task type, subtype and range into the shared
     * state as given; nothing is validated here.
     */
    private void checkStartPacketHandling( TSTypeStartPacket packet ) throws ETangoDataProcessException
    {   
        state.DataMode = packet.getTransmissionType();
        state.Type = packet.getTaskType();
        state.SubType = packet.getTaskSubType();
        state.DataRangeFrom = packet.getStart();
        state.DataRangeTo = packet.getEnd();
    }

    /**
     * Same copy for a clear packet, made by the worker before it calls the listener's reset
     * handler.
     */
    private void checkClearPacketHandling( TSTypeClearPacket packet ) throws ETangoDataProcessException
    {
        state.DataMode = packet.getTransmissionType();
        state.Type = packet.getTaskType();
        state.SubType = packet.getTaskSubType();
        state.DataRangeFrom = packet.getStart();
        state.DataRangeTo = packet.getEnd();
    }

    /**
     * Builds the error packet from the recorded task type, direction, state.ErrorCode and range,
     * then sends it. Marking it last makes handleACK's STATE_ERROR branch disconnect on the peer's
     * next ACK instead of sending the error again.
     */
    private void sendErrorPacket() throws ETangoReciverException
    {
        TETypeErrorCode code = new TETypeErrorCode( state.Type, state.DataMode, state.ErrorCode, state.DataRangeFrom, state.DataRangeTo );
        engine.sendByte( code.getPacket( ITangoEngine.TANGO_TYPE.SERIAL_PORT ) );
        state.IsLastPacket = true;
    }

}
