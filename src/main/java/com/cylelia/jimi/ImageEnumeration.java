package com.cylelia.jimi;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * extract images from a JimiReader as an Enumeration.
 */
class ImageEnumeration implements Enumeration {

	static final int TYPE_IMAGE = 1; //1 for image
	static final int TYPE_PRODUCER = 2; //2 for producer
	static final int TYPE_JIMI_IMAGE = 3; //3 for jimi image

	JimiReader reader;
	int type;
	boolean hasMore;
	int index;
	Object next;

	/** create ImageEnumeration.
	 * @param reader JimiReader (decoding)
	 * @param type 1 for image, 2 for producer or 3 for jimi image.
	 */
	ImageEnumeration( JimiReader reader, int type ) {
		this.reader = reader;
		this.type = type;
		hasMore = true;
		index = 0;
		next = null;
	}

	/**
	 * Reads one image ahead into next, so repeated calls do not advance index. The sequence ends
	 * at the first index where the reader throws JimiException, and hasMore stays false from then
	 * on.
	 */
	public boolean hasMoreElements() {
		if( next == null )
			try {
				switch ( type ) {
					case TYPE_IMAGE:
						next = reader.getImage( index++ );
						break;
					case TYPE_PRODUCER:
						next = reader.getImageProducer( index++ );
						break;
					case TYPE_JIMI_IMAGE:
						next = reader.getJimiImage( index++ );
						break;
				}
			}
			catch ( JimiException je ) {
				hasMore = false;
			}

		return hasMore;
	}

	public Object nextElement() {
		if( !hasMore ) throw new NoSuchElementException();
		// Covers callers that call nextElement without asking hasMoreElements first.
		if( ( next == null ) && !hasMoreElements() ) throw new NoSuchElementException();

		Object object = next;
		// Cleared so that the next hasMoreElements call fetches the following index.
		next = null;
		return object;
	}

}
