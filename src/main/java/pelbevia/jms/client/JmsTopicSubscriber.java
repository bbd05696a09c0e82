package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import pelbevia.jms.SessionBase;

/**
 * JmsTopicSubscriber类，实现JMS的TopicSubscriber接口。该对象继承JmsConsumer对象。
 */
public class JmsTopicSubscriber extends JmsConsumer implements TopicSubscriber {
	JmsTopic topic=null;
    /**
     * 构造方法。构造一个JmsTopicSubscriber接收者
     * @param session 会话
     * @param topic 订阅的主题
     * @param subID 订阅者ID
     * @param selector 消息选择器
     * @param noLocal 跳过本地publisher发布的消息。true-表示跳过。
     */
	public JmsTopicSubscriber(SessionBase session,JmsTopic topic,String subID,String selector,boolean noLocal)
	{
		// The consumer is bound by the topic's table id, name, type and creation time, so the
		// topic must not be null.
		super(session,topic.tableid,topic.name,topic.ttype,topic.creationTime,subID,selector);
		this.topic=topic;
		// Stored on the consumer, and getNoLocal reads it back from there.
		super.noLocal=noLocal;
	}	
	public boolean getNoLocal() throws JMSException {
		return super.noLocal;
	}
	public Topic getTopic() throws JMSException {
		return topic;
	}
}
