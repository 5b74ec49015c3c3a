package pl.com.galnolix.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public class MessageFactoryTest {

    /** The reply to a request for rows of an unknown iterator tells the receiver it failed. */
    @Test
    public void replyForAnUnknownIteratorIsNotASuccess() throws Exception {
        UdrStruct reply;
        try {
            MessageFactory.fetchRows(new ArrayList<MessageFactory.IteratorHandle>(), 7L, 100, null);
            fail();
            return;
        } catch (UdrException e) {
            reply = MessageFactory.createErrorResponse(7L, e);
        }
        assertEquals(Boolean.FALSE, MessageFactory.isSuccess(reply));
    }
}
