package pelbevia.jms;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 *
 * <P>A JMS TextMessage is used to send a message containing a String.
 * It inherits from <CODE>Message</CODE> and adds a text message body.
 *
 * <P>A received text message is put in read-only mode, so its text
 * can no longer be set until the body is cleared.
 *
 */
public class TextMsg extends Msg implements TextMessage
{
    /**
     * Set by reset and onRead, and cleared by clearBody and onWrite. setText checks only this
     * flag.
     */
    boolean readOnly = false;
    String text = "";


  /** 
   *  Constructs a TextMessage.
   *
   *  @exception JMSException 	An internal error.
   */
    public TextMsg(SessionBase Ses, String str) throws JMSException
    {
        this(Ses);
	// setText runs after this(Ses) has cleared the body, so the text is writable at that point.
	setText(str);
    }


    /** 
     * Constructs a TextMessage.
     * @exception JMSException 	An internal error.
     */

    public TextMsg(SessionBase Ses) throws JMSException
    {
        session = Ses;
        messageType = MESSAGE_TYPE_TEXT;
	// Also clears readOnly and sets text to null.
	clearBody();
    }


  /**
   * Puts the message in read-only mode.
   *
   * @exception JMSException	An internal error.
   */
    public void reset() throws JMSException
    {
	readOnly = true;
    }
    

  /**
   * Clears out the message body. Clearing a message's body does not clear its 
   * header values or property entries.
   *
   * <P>After clearing, the message text can be set again.
   *
   * @exception JMSException	An internal error.
   */
    public void clearBody() throws JMSException
    {
        super.clearBody();
        readOnly = false;
        // After a clear getText returns null until setText is called.
        text = null;
    }


    void onRead()
    {
        readOnly = true;
        // A body of zero or negative size is read as null text.
        if ( dataSize <= 0 )
	   text = null;
        else
           text = new String(buffer, 0, dataSize);   
    }


    void onWrite()
    {
    	readOnly = false;
        // Null text is sent as an empty body, which onRead reads back as null.
        if ( text == null ) { dataSize = 0; return; }
    	buffer = text.getBytes();
    	dataSize = buffer.length;
    }


      /**
       *  Returns the type code of this message.
       */
      byte getMessageType()
      {
        return MESSAGE_TYPE_TEXT;
      }


  /** 
   *  Sets the string containing this message's data. 
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void setText(String string) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("message is read-only");
	text = string;
    }


  
  /** 
   *  Returns the string containing this message's data.
   *  It is initially null.
   *
   * @return	This message's data as a String.
   *
   *  @exception JMSException 		Internal error.
   */
  public String getText() throws JMSException
    {
	return text;
    }

}
