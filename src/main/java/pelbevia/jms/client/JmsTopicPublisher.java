package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import pelbevia.jms.JmsTopicSession;
import pelbevia.jms.Msg;

/**
 * JmsTopicPublisher类，实现JMS的 TopicPublisher接口。
 */

public class JmsTopicPublisher extends JmsProducer implements TopicPublisher {
	
    /**
     * 构造函数
     * @param topic 发送目标主题
     * @param session JmsTopicSession会话
     */
	public JmsTopicPublisher(JmsTopic topic,JmsTopicSession session)
	{
		// The superclass takes the session first and the destination second, the reverse of this
		// constructor's parameter order.
		super(session, topic);
	}
    /**    
     * 返回该主题发布者的默认主题。
     *@return Topic该主题发布者的默认主题
     * @exception JMSException 由于内部错误导致操作失败
     *
     */
	public Topic getTopic()throws JMSException{
		return (Topic) super.destination;
	}

    /**
     * 发布消息
     * 
     * @param message 控制消息
     * @exception JMSException 
     */
	public void publish(Message message)throws JMSException
	{
		// Publishes to the default topic with the producer's current delivery mode, priority and
		// time to live.
		publish((Topic) super.destination, message, super.deliveryMode, super.priority, super.timeToLive);
	}
	
	 /**
     * 发布消息
     * 
     * @param message 控制消息
     * @param deliveryMode 控制消息的发送模式
     * @param priority 控制消息的优先级
     * @param timeToLive 控制消息的有效期
     * @exception JMSException 
     */
	public void publish(Message message,int deliveryMode,int priority,long timeToLive)throws JMSException
	{
		publish((Topic) super.destination, message, deliveryMode, priority, timeToLive);
	}
	 /**
     * 发布消息
     * 
     * @param topic 发布的目标主题
     * @param message 控制消息
     * @exception JMSException 
     */
	public void publish(Topic topic,Message message)throws JMSException{
		publish(topic, message, super.deliveryMode, super.priority, super.timeToLive);
	}
	/**
     * 发布消息
     * 
     * @param topic 发布的目标主题
     * @param message 控制消息
     * @param deliveryMode 控制消息的发送模式
     * @param priority 控制消息的优先级
     * @param timeToLive 控制消息的有效期
     * @exception JMSException 
     */

	public void publish(Topic topic,Message message,int deliveryMode,int priority,long timeToLive)throws JMSException
	{
		// Both casts require this library's own JmsTopic and Msg types, so any other
		// implementation fails with ClassCastException.
		sendMessage((JmsTopic)topic,(Msg)message,deliveryMode,priority,timeToLive);
	}

}
