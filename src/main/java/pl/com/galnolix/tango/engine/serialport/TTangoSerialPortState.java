/*
 * Holds the mutable state of one serial-port session with no logic of its own: the mode and state,
 * progress flags, the task being served with its range and retry count, timing ticks and the last
 * packet sent.
 */
package pl.com.galnolix.tango.engine.serialport;

import pl.com.galnolix.tango.engine.TTangoPacket;

public class TTangoSerialPortState {

    //Tryby pracy komunikacji
    enum TANGO_COMM_MODE {

        MODE_OFF,
        MODE_LISTENING,
        MODE_CONNECTING
    }
    //Stany pracy komunikacji
    enum TANGO_COMM_STATE {

        STATE_ERROR,
        STATE_IDLE,
        STATE_CONNECTED,
        STATE_DATA_HANDLE,
        STATE_PACKET_RECEIVED,
        STATE_PACKET_SENT,
        STATE_PACKET_ACCEPTED,
        STATE_PACKET_REJECTED,
        STATE_RESETTING,
        STATE_ECOPY
    }
    /**
     * Volatile fields make writes visible to other threads at once; the plain fields carry no such
     * guarantee.
     */
    volatile TANGO_COMM_MODE Mode;
    volatile TANGO_COMM_STATE State;
    volatile boolean IsDataProcess;
    volatile boolean IsLastPacket;
    volatile boolean IsBusy;
    TTangoPacket.TRANSMISSION_TYPE DataMode;
    TTangoPacket.TASK_TYPE Type;
    TTangoPacket.TASK_SUBTYPE SubType;
    int RetryCount;
    String DataRangeFrom;
    String DataRangeTo;
    String ErrorCode;
    volatile long LastAnswerTimeTicks;
    volatile long LastRequestTimeTicks;
    volatile long LastWACKTimeTicks;
    volatile boolean IsPacketConfirmed;
    TTangoPacket lastSendPacket;
}
