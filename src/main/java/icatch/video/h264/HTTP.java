/*
 * Builds an HTTP/1.1 request header in a fixed buffer, sends it with an optional body over a
 * ClientSocket, then reads and parses the response header and either a fixed-length body or
 * multipart parts split by a boundary. The caller calls Request_Begin, then any of
 * Request_Authentication, Request_Magic and Request_Content, then Request. Response_Receive then
 * reuses the same m_header buffer for the reply, clearing it first. Every receive loop polls
 * m_stream.m_run and ends early, reporting success, once the stream thread is told to stop.
 */
package icatch.video.h264;

import android.util.Log;

import com.tangosol.util.Binary;

import icatch.video.h264.exception.StreamParseException;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public class HTTP 
{
	private static final String LOGTAG = "_HTTP_";
	
	StreamThread m_stream;
	ClientSocket m_socket;
	/**
	 * Holds the outgoing header while it is built and, after ReceiveHeader clears it, the incoming
	 * header; position marks the end of the valid bytes, and only ReceiveHeader resets it.
	 */
	ByteBuffer m_header;
	/**
	 * Body sent after the header; stays empty unless Request_Content sets it.
	 */
	String m_content;
	
	HTTP(ClientSocket socket, StreamThread stream)
	{
		m_socket = socket;
		m_content = "";
		// 2 << 10 is 2048 bytes, the room for both a built request header and a received response
		// header.
		m_header = ByteBuffer.allocate(2 << 10);
		m_stream = stream;
	}
	
	public void Request_Begin(String method, String url)
	{	
		String buffer = method + " " + url + " HTTP/1.1\r\n";
		
		m_header.put(buffer.getBytes(), 0, buffer.length());
	}
	
	public void Request_Authentication(String user, String password)
	{
		Base64 bas64 = new Base64();
		String auth = null;
		String buffer = null;
		
		auth = user + ":" +  password;
		buffer = "Authorization: Basic " + new String(bas64.encode(auth.getBytes())) + "\r\n";
		m_header.put(buffer.getBytes(), 0, buffer.length());
	}
	
	public void Request_Magic(String magic)
	{
		String buffer = "Magic: " + magic + "\r\n";
		
		m_header.put(buffer.getBytes(), 0, buffer.length());		
	}
	
	public void Request_Content(String type, String content)
	{
		String buffer = null;

		buffer = "Content-Length: " + Integer.toString(content.length()) + "\r\n" +
				 "Content-Type: " + type + "\r\n";
		
		m_header.put(buffer.getBytes(), 0, buffer.length());

		m_content = new String(content);
	}
	
	public boolean Request()
	{
		boolean result = false;
		
		// The blank line ends the header, so every header method must be called before Request.
		m_header.put("\r\n".getBytes());
		
		try 
		{
			String header = new String(m_header.array(), 0, m_header.position());
			
			Send(header.length(), header);
			
			Send(m_content.length(), m_content);
			
			result = true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	
		return result;
	}
	
	public boolean Response_Receive(int[]statusCode, boolean[]keepAlive, int[]contentLength, StringBuffer boundary) throws Exception
	{
		boolean result = false;
		
		result = ReceiveHeader();
		if(!result)
			throw new SocketTimeoutException("ReceiveHeader Exception");
			
		// Parse writes only the outputs whose fields appear, so the caller's initial values act as
		// defaults.
		result = Parse(statusCode, keepAlive, contentLength, boundary);
		if(!result)
			throw new StreamParseException("Parse Exception");

		return true;
	}
	
	public boolean Response_Content(int length, ByteBuffer content) throws Exception
	{
		for(int index = 0, len; index < length; index += len)
		{
			if(!m_stream.m_run)
				return true;
			
			// Each recv fills content's backing array from index 0 onward; the buffer's position
			// is left unchanged.
			len = m_socket.recv(content.array(), index, length - index);

			if(len <= 0)
				return false;
		}
		
		return true;
	}
	
	public boolean Response_Multipart(boolean next, String boundary, int length, int offset, ByteBuffer content, int[]contentLength, int[]multipartEnd) throws Exception
	{
		boolean result= false;
		int len;
		// The token is CR LF, boundary, CR LF; after the three puts its position equals its
		// length, which MemoryMemory uses as the token size, so a match index points at the CR
		// before the boundary.
		ByteBuffer token = ByteBuffer.allocate(4 + boundary.length());
		byte[] data = {'\r', '\n'};
		
		token.put(data);			
		token.put(boundary.getBytes());
		token.put(data);

		// offset is the count of bytes already held in content, so new data is appended after them
		// and contentLength tracks the total.
		contentLength[0] = offset;
		multipartEnd[0] = 0;
		
		// the boundary may already be in the data received so far
		if(next)
		{
			// With next set, the following boundary may already be among the bytes kept from the
			// previous read, up to content's current position.
			len = MemoryMemory(content, token);
			if(len > -1)
			{
				multipartEnd[0] = len;
				return true;
			}
		}

		for( ; ; )
		{
			if(!m_stream.m_run)
			{
				result = true;
				break;
			}
				
			// Each read asks for at most length minus the bytes held, so length caps the total.
			len = m_socket.recv(content.array(), contentLength[0], length - contentLength[0]);
			if(len <= 0)
				break;
			
			contentLength[0] += len;
			
			content.position(contentLength[0]);
			
			if(contentLength[0] > content.capacity())
			{
				Log.i(LOGTAG, "content length=" + Integer.toString(contentLength[0]) + ", capacity=" + Integer.toString(content.capacity()));
				result = true;
				break;
			}
			
			// The whole buffer is searched again after every read, so a boundary split across two
			// reads is still found.
			len = MemoryMemory(content, token);
			if(len < 0)
				continue;
			
			multipartEnd[0] = len;
			
			result = true;
			
			break;
		}
		
		return result;
	}

	public boolean Send(int length, String buffer) throws Exception
	{
		boolean result = false;
		
		// length is only checked for being negative; otherwise the whole string is sent.
		if(length < 0)
			result = false;
		else
		{
			m_socket.send(buffer);
			
			result = true;
		}

		return result;
	}
	
	public boolean ReceiveHeader()
	{
		boolean result = false;
		int state, index, len;

		m_header.clear();
		m_header.rewind();
		
		try 
		{
			for(state = 0, index = 0; ; )
			{
				// A stop request returns true even when no header has been read.
				if( !m_stream.m_run)
				{
					result = true;
					break;
				}
				
				if(index >= m_header.capacity())
				{
					result = false;
					Log.i(LOGTAG, "header length exceeds buffer capacity=" + Integer.toString(m_header.capacity()));
					break;
				}
				
				// Reads one byte at a time so nothing past the header's end is taken from the
				// socket, leaving the body for the content reads.
				len = m_socket.recv(m_header.array(), index, 1);
				
				if(len <= 0)
				{
					result = false;
					Log.i(LOGTAG, "socket recv len <=0"); 
					break;
				}
				
				byte c[] = {'\r', '\n', '\r', '\n'};
		 
				// state counts how many bytes of CR LF CR LF have matched in a row: after a line's
				// CR LF it is 2, the next CR makes it 3, and any byte that does not match resets
				// it to 0.
				state = (m_header.array()[index] == c[state]) ? (state + 1) : 0;
				
				index++;
				
				if(state == c.length)
				{
					// position marks the header's end for Parse; on every other exit it stays 0.
					m_header.position(index);
					result = true;
					break;
				}
			}
		} 
		catch (Exception e) 
		{
		}
		
		return result;
	}
	
	private boolean Parse(int[]statusCode, boolean[]keepAlive, int[]contentLength, StringBuffer boundary)
	{
		String text, line, attribute, value, pattern;
		String []lineSet;
		StringTokenizer sstoken, sstoken1, sstoken2;	
		
		text = new String(m_header.array(), 0, m_header.position());
        sstoken = new StringTokenizer(text, "\r\n");
		line = sstoken.nextToken();
		
		if(line != null)
		{
			int count = 0;		
			// lineSet has room for 100 header lines; the tokenizer skips empty lines, so the
			// closing blank line adds none.
			lineSet = new String[100];
			
			for( ; ; )
			{
				try 
				{
					lineSet[count++] =  line;
					line = sstoken.nextToken();					
				} 
				catch (NoSuchElementException e) 
				{
					if(count <= 0)
					{
						e.printStackTrace();
						return false;
					}
					break;
				}				
			}
			
			sstoken1 = new StringTokenizer(lineSet[0], " ");
			
			try 
			{
				sstoken1.nextToken();
				
				// The status code is the second space-separated token, e.g. 200 from a status line
				// "HTTP/1.1 200 OK"; a non-numeric token fails the parse.
				value = sstoken1.nextToken();
				if(value != null)
					statusCode[0] = Integer.parseInt(value);
				
			} 	
			catch (NoSuchElementException e) 
			{
				Log.i(LOGTAG, "Parse: NoSuchElementException");
				return false;
			}
			catch (Exception e) 
			{
				Log.i(LOGTAG, "Parse: UnknowException");
				return false;
			}
			
			for(int i = 1; i < count; i++)
			{
				sstoken2 = new StringTokenizer(lineSet[i]);
				
				try 
				{
					 // For "Content-Length: 1234", nextToken(": ") gives "Content-Length",
					 // switching the delimiters to CR LF then returns ": 1234", and substring(1)
					 // plus trim leaves "1234".
					 attribute = sstoken2.nextToken(": ");		
					 value = sstoken2.nextToken("\r\n").substring(1).trim();
					 if(attribute != null && value != null)
					 {
						 if(attribute.equalsIgnoreCase("Content-Length"))
						 {
							 contentLength[0] = Integer.parseInt(value);
						 }
						 else if(attribute.equalsIgnoreCase("Connection"))
						 {
							 keepAlive[0] = value.equalsIgnoreCase("Keep-Alive");
						 }
						 else if(attribute.equalsIgnoreCase("Content-Type"))
						 {
							 pattern = "boundary=";
							 
							 int pos = value.indexOf(pattern);
							 
							 if (pos > -1)
							 {
								 pos += pattern.length();
								 
								 boundary.delete(0, boundary.length());
								 // The boundary is everything after "boundary=" to the end of the
								 // value, replacing what the StringBuffer held.
								 boundary.append(value.substring(pos));
							 }
						 }
					 }				
				} 
				catch (NoSuchElementException e) 
				{
					// A line with no value after its name is skipped; any other error, such as a
					// non-numeric Content-Length, fails the whole parse.
					e.printStackTrace();
				}
				catch (Exception e) 
				{
					Log.i(LOGTAG, "Parse: UnknowException");
					e.printStackTrace();
					return false;
				}
			}
		}
		else
		{
			Log.i(LOGTAG, "Parse: token == null");
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Returns the index of the first occurrence of token's bytes [0, token.position()) within
	 * data's bytes [0, data.position()), or -1; an empty token always gives -1.
	 */
	public static int MemoryMemory(ByteBuffer data, ByteBuffer token) 
	{
		if(token.position() >= 1)
		{
			int pos, offset;
			
			for(pos = 0, offset = 0; pos < data.position(); )
			{
				offset = Binary.memchr(data.array(), pos, data.position() - pos, token.array()[0]);
				if(offset < 0)
					break;
				
				// A candidate too near the end to hold the whole token ends the search: with 10
				// bytes held and a 6-byte token, a match starting at 5 is not tried, and the
				// caller reads more and searches again.
				if (offset + token.position() > data.position())
					break;
				
				if (Binary.memcmp(data.array(), offset, token.position(), token.array(), 0,  token.position()) == 0)
					return offset;
				
				pos = offset + 1;
			}
		}
		
		return -1;
	}
}
