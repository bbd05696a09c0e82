/*
 * Keeps messages in insertion order in a LinkedList; get peeks at the oldest one without removing
 * it.
 */
package pelbevia.jms.client;

import java.util.LinkedList;

import javax.jms.Message;

public class LocalMessages {

	LinkedList list=null;
	public LocalMessages(){
		list=new LinkedList();
	}
	
	public boolean put(Message msg){
		return list.add(msg);
	}
	/**
	 * Throws NoSuchElementException when the list is empty, so check isEmpty first.
	 */
	public Object get()
	{
		return list.getFirst();
	}
	public boolean isEmpty(){
		return list.isEmpty();
	}
	public boolean remove(Object obj)
	{
		return list.remove(obj);
	}
}
