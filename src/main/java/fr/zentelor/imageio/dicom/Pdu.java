/*
 * Encodes and decodes DICOM upper-layer protocol data units. Static helpers read big-endian fields
 * from a received body, and the nested classes parse association, reject and data PDUs from such
 * bodies and write them back out. Each outgoing PDU and each nested item is built in its own
 * PduOutputStream. That stream writes a zero length into its header and fills in the real length
 * only when writeTo copies the bytes out, so every item must be complete before it is copied into
 * its parent. AssociatePdu.write uses the request layout for type 1 and the accept layout for any
 * other type.
 */
package fr.zentelor.imageio.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

abstract class Pdu {
	
	/**
	 * Big-endian: the byte at off is the high byte, so bytes 0x01 0x02 give 258.
	 */
	final static int readUnsignedShort(byte[] b, int off) {
		return ((b[off]& 0xff)<<8)+((b[off+1]& 0xff)<<0);
	}
	/**
	 * Returns a long so that values from 2^31 up stay positive; bytes 0xFF 0xFF 0xFF 0xFF give
	 * 4294967295.
	 */
	final static long readUnsignedInt(byte[] b, int off) {
		return ((((long)b[off]) & 0xff)<<24)+((((long)b[off+1]) & 0xff)<<16)+((((long)b[off+2]) & 0xff)<<8)+((((long)b[off+3]) & 0xff)<<0);
	}
	/**
	 * Reads the 2-byte length at off and checks that both the field and the value it announces fit
	 * in b. For example, off 10 with length 9 in a 20-byte array fails, since 10+2+9 is 21.
	 */
	final static int readItemLength(byte[] b, int off) throws DicomException {
		if (off<0 || off+2>b.length) throw new DicomException("ProtocolViolation","Length is greater than remaining bytes");
		final int length = readUnsignedShort(b, off);
		if (off+(2+length)>b.length) throw new DicomException("ProtocolViolation","Length is greater than remaining bytes");
		return length;
	}
	final static String readUtf8String(byte[] b, int off, int len) {
		return new String(b,off,len,StandardCharsets.UTF_8);
	}
	/**
	 * Buffer for one PDU or item whose constructor writes the header (type byte, reserved byte,
	 * then a 2- or 4-byte length) with a zero length. writeTo patches in the real length, so all
	 * content must be written before writeTo is called.
	 */
	static final class PduOutputStream extends ByteArrayOutputStream {
		/**
		 * True gives a 6-byte header with a 4-byte length; false gives a 4-byte header with a
		 * 2-byte length.
		 */
		final private boolean longLength;
		PduOutputStream(int type) {
			this(type,false);
		}
		/**
		 * Writes only the low 16 bits, high byte first.
		 */
		final void writeShort(int s) {
			write((s>>8)&0xff);
			write((s>>0)&0xff);
		}
		final void writeInt(int i) {
			write(i>>>24);
			write((i>>16)&0xff);
			write((i>>8)&0xff);
			write((i)&0xff);
		}
		/**
		 * Each char goes through write(int), which keeps only its low 8 bits, so only chars up to
		 * 0xFF come out unchanged.
		 */
		final void writeAscii(String s) {
			for(int i=0;i<s.length();i++) write(s.charAt(i));
		}
		/**
		 * The 2-byte prefix counts UTF-8 bytes, not chars, so a 3-char name with one two-byte
		 * character gets prefix 4.
		 */
		final void writeLengthPrefixedString(String s) {
			try {
				final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
				writeShort(bytes.length);
				write(bytes);
			} catch(IOException e) {}
		}
		/**
		 * AE titles always take exactly 16 bytes. "AE1" is followed by 13 spaces, and a longer
		 * title is cut to its first 16 chars.
		 */
		final void writeAeTitle(String s) {
			if (s.length()<=16) {
				for(int i=0;i<s.length();i++) write(s.charAt(i));
				for(int i=s.length();i<16;i++) write(' ');
			} else {
				for(int i=0;i<16;i++) write(s.charAt(i));
			}
		}
		/**
		 * The capacity of 32 only sizes the initial buffer, which grows as content is written.
		 */
		PduOutputStream(int type, boolean longLength) {
			super(32);
			this.longLength = longLength;
			write(type);
			write(0); // reserved
			if (longLength) {
				writeInt(0);
			} else {
				writeShort(0); // length
			}
		}
		/**
		 * The length excludes the header itself: a short item holding a 21-char UID has count 25
		 * and gets length 21. buf is patched in place, so a later call writes the length for
		 * whatever count is current then.
		 */
		@Override
		public final void writeTo(OutputStream os) throws IOException {
			if (longLength) {
				int itemLength = count-6;
				buf[2]=(byte)(itemLength>>24);
				buf[3]=(byte)(itemLength>>16);
				buf[4]=(byte)(itemLength>>8);
				buf[5]=(byte)(itemLength>>0);
			} else {
				int itemLength = count-4;
				buf[2]=(byte)(itemLength>>8);
				buf[3]=(byte)(itemLength>>0);
			}
			super.writeTo(os);
		}
	}
	/**
	 * Raw type code of the PDU; toString maps codes 1 to 7 to names.
	 */
	final byte pduType;
	Pdu(byte pduType) {
		this.pduType = pduType;
	}
	/**
	 * Serializes the whole PDU, header included, to os.
	 */
	abstract void write(OutputStream os) throws IOException;
	@Override
	public String toString() {
		// Codes outside 1 to 7 fall through to the generic name.
		switch(pduType) {
			case 1: return "ASSOCIATE-RQ";
			case 2: return "ASSOCIATE-AC";
			case 3: return "ASSOCIATE-RJ";
			case 4: return "DATA_TF";
			case 5: return "RELEASE-RQ";
			case 6: return "RELEASE-RP";
			case 7: return "ABORT";
		}
		return "PDU of unknown type";
	}
	/**
	 * Fixed-layout PDU whose body is four bytes: a reserved byte followed by result, source and
	 * reason.
	 */
	final static class RejectPdu extends Pdu {
		private byte result;
		final byte source, reason;
		RejectPdu(byte pduType, int result, int source, int reason) {
			super(pduType);
			this.result = (byte)result;
			this.source = (byte)source;
			this.reason = (byte)reason;
		}
		/**
		 * Any length other than 4 is rejected, and body[0], the reserved byte, is skipped.
		 */
		RejectPdu(byte pduType, byte [] body, int length) throws DicomException {
			super(pduType);
			if (length!=4) throw new DicomException("ProtocolViolation","PDU length is incorrect");
			result = body[1];
			source = body[2];
			reason = body[3];
		}
		/**
		 * These are the bytes after the type: reserved, a 4-byte length of 4, and the reserved
		 * first body byte, so write emits 10 bytes in total.
		 */
		private final static byte[] fixedHeader = {
				0 /* reserved */,
				0, 0, 0, 4 /* length */,
				0 /* reserved */
		};
		@Override
		final void write(OutputStream os) throws IOException {
			os.write(pduType);
			os.write(fixedHeader);
			os.write(result);
			os.write(source);
			os.write(reason);
		}
		@Override
		public final String toString() {
			return super.toString()+", reason: "+reason+", source: "+source+", result: "+result;
		}
	}
	/**
	 * Holds the fields of an association request or accept: AE titles, presentation contexts,
	 * maximum length, user identity and any server response.
	 */
	final static class AssociatePdu extends Pdu {
		byte[] serverResponse = null; // User identity server response received from the peer
		final String calledAeTitle, callingAeTitle;
		final long maxLength;
		final PresentationContext[] presentationContexts;
		/**
		 * Builds an outgoing PDU. maxLength is always 32768 here, and the given array is stored as
		 * passed.
		 */
		AssociatePdu(byte pduType, String calledAeTitle, String callingAeTitle, PresentationContext[] presentationContexts, UserIdentity userIdentity) {
			super(pduType);
			this.calledAeTitle = calledAeTitle;
			this.callingAeTitle = callingAeTitle;
			this.presentationContexts = presentationContexts;
			this.maxLength = 32768;
			this.userIdentity = userIdentity ;
		}
		/**
		 * Decodes a body of contentLength bytes whose first two bytes are the protocol version.
		 */
		AssociatePdu(byte pduType, byte [] body, int contentLength) throws DicomException {
			super(pduType);
			int p = 0;
			// The fixed part is 68 bytes: version 2, reserved 2, called AE 16, calling AE 16 and
			// reserved 32.
			if (contentLength<68 || contentLength>body.length) throw new DicomException("ProtocolViolation","PDU length is incorrect");
			// Only the lowest bit of the version field is checked.
			if ((Pdu.readUnsignedShort(body, p+0)&0x01)!=1) throw new DicomException("Unsupported","Dicom protocol version");
			// Titles are padded to 16 bytes on the wire, and trim drops the padding spaces.
			calledAeTitle  = new String(body,p+ 4,16).trim();
			callingAeTitle = new String(body,p+20,16).trim();
			p+=64+4;
			long maxLength = 0;
			final ArrayList<PresentationContext> presentationContexts = new ArrayList<>();
			final HashMap<String,Integer> roleSupports = new HashMap<>();
			// Each variable item is a type byte, a reserved byte, a 2-byte length at p+2 and its
			// value from p+4. Any type other than 0x10, 0x20, 0x21 or 0x50 aborts the parse.
			while(p<contentLength) {
		        switch(body[p]&0xff) {
		        case 0x10: {
		        	int l = Pdu.readItemLength(body, p+2);
		        	final String applicationContext = new String(body,p+4,l);
		        	if (!applicationContext.equals("1.2.840.10008.3.1.1.1")) throw new DicomException("ProtocolViolation","Application context item value in A-ASSOCIATE-RQ/AC PDU is not Dicom Application Context");
		        	p+=(4+l);
		        }break;
		        case 0x20: // fall through
		        // 0x20 is the request form of a presentation context item and 0x21 the accept
		        // form. After p+=4, p points at its 4-byte sub-header of ID, reserved, result and
		        // reserved.
		        case 0x21: {
		        	final int type = (body[p]&0xff);
		        	int l = Pdu.readItemLength(body, p+2); p+=4;
		        	// The 4-byte sub-header must fit inside the item.
		        	if (l<4) throw new DicomException("ProtocolViolation","Length is greater than remaining bytes");
		        	final int presentationContextId = (body[p+0]&0xff);
		        	// IDs must be odd and positive, so 0, 2 or 128 are rejected while 1 and 255
		        	// pass.
		        	if (presentationContextId<=0 || (presentationContextId&1)!=1) throw new DicomException("ProtocolViolation","Presentation context ID in A-ASSOCIATE-RQ/AC PDU is not odd and positive "+"("+presentationContextId+")");
		        	final int transferSyntaxStatus = ((body[p+2]&0xff));
		        	String abstractSyntax = null;
		        	final ArrayList<String> transferSyntaxNames = new ArrayList<>();
		        	l-=4; p+=4;
		        	// Sub-items are consumed until the item length is used up; each one subtracts
		        	// its value length plus its 4-byte header. Sub-item types other than 0x30 and
		        	// 0x40 are read but ignored.
		        	while(l>0) {
			        	int subType = (body[p]&0xff);
			        	int subLength = Pdu.readItemLength(body,p+2);
			        	String subValue = new String(body,p+4,subLength);
			        	l-=subLength+4; p+=subLength+4;
						switch(subType) {
			            case 0x30: abstractSyntax = subValue; break;
			            case 0x40:
			                // Transfer syntaxes are kept for every request item, but for an accept
			                // item only when the result is 0. Any other accept result leaves the
			                // list empty.
			                if ((type!=0x20)&&(transferSyntaxStatus!=0)) break;
			                transferSyntaxNames.add(subValue);
			            break;
			            }
		        	}
		        	final PresentationContext presentationContext = new PresentationContext(presentationContextId,abstractSyntax,transferSyntaxNames.toArray(new String[0]));
		        	// Result codes 0 to 4 are kept as sent and anything larger is stored as 2, so
		        	// a status of 7 becomes 2.
		        	presentationContext.result = transferSyntaxStatus<5?transferSyntaxStatus:2;
		        	presentationContexts.add(presentationContext);
		        }break;
		        // Sub-items of user information share the same header layout. p advances by
		        // subLength+4 after each one, so sub-item types not handled below are skipped.
		        case 0x50: {
		        	int l = Pdu.readItemLength(body, p+2); p+=4;
		        	while(l>0) {
		    	        int subType = (body[p]&0xff);
		    	        int subLength = Pdu.readItemLength(body,p+2);
		    	        l-=subLength+4;
		    	        final int role;
		    	        switch(subType) {
		    	        // The maximum length is taken only from a 4-byte value; otherwise
		    	        // maxLength keeps its previous value, 0 if none.
		    	        case 0x51: if (subLength==4) maxLength = Pdu.readUnsignedInt(body,p+4); break;
		    	        case 0x54:
		    	        	// Role selection layout: a 2-byte UID length at p+4, the UID from p+6,
		    	        	// then one SCU byte and one SCP byte right after it.
		    	        	final int sopLength = Pdu.readItemLength(body,p+4);
		    	        	if (sopLength+4>subLength) throw new DicomException("ProtocolViolation","Length is greater than remaining bytes");
		    	        	final String sopClassUid = new String(body,p+6,sopLength);
		    	        	final byte scuRole = body[p+6+sopLength];
		    	        	final byte scpRole = body[p+7+sopLength];
		    	        	// Uses the same codes the write side uses: both flags set gives 3, SCU
		    	        	// only gives 1, SCP only gives 2, neither gives 0.
		    	        	if ((scuRole==1)&&(scpRole==1)) role = 3;
		    	        	else if (scuRole==1) role = 1;
		    	        	else if (scpRole==1) role = 2;
		    	        	else role = 0;
		    	        	// A later item for the same SOP class UID replaces an earlier one.
		    	        	roleSupports.put(sopClassUid,role);
		    	        	break;
		    	        case 0x58: {
		    	        	if (subLength<4) throw new DicomException("ProtocolViolation","Length is greater than remaining bytes");
		    	        	// Identity type is at p+4, the primary field length at p+6 and the
		    	        	// primary value from p+8; the byte at p+5 is not read.
		    	        	final byte identityType = body[p+4];
		    	        	final int primaryLength = Pdu.readItemLength(body,p+6);
		    	        	switch(identityType) {
		    	        	case 0x01: { // Username
		    	        		final String usernameString = readUtf8String(body, p+8, primaryLength);
		    	        		userIdentity = new UserIdentityName(usernameString);
		    	        	}
		    	        	break;
		    	        	case 0x02: { // Username-Password
		    	        		final String usernameString = readUtf8String(body, p+8, primaryLength);
		    	        		// The secondary field follows the primary one, with its length at
		    	        		// p+8+primaryLength and its value 2 bytes later.
		    	        		final int secondaryLength = Pdu.readItemLength(body, p+8+primaryLength);
		    	        		final String password = readUtf8String(body,p+2+8+primaryLength,secondaryLength);
		    	        		userIdentity = new UserIdentityNamePassword(usernameString, password);
		    	        	}
		    	        	break;
		    	        	case 0x03: { // Kerberos
		    	        		final byte[] ticket = new byte[primaryLength];
		    	        		System.arraycopy(body, p+8, ticket, 0, primaryLength);
		    	        		userIdentity = new UserIdentityKerberos(ticket);
		    	        	}
		    	        	break;
		    	        	case 0x04: { // SAML
		    	        		userIdentity = new UserIdentitySAML(readUtf8String(body, p+8, primaryLength));
		    	        	}
		    	        	break;
		    	        	// Other identity types leave userIdentity unchanged.
		    	        	default:
		    	        		break;
		    	        	}
		    	        }
		    	        break;
		    	        case 0x59: { // User identity server response
		    	        	// Layout is a 2-byte length at p+4 and the bytes from p+6, which are
		    	        	// copied out of body.
		    	        	final int responseLength = Pdu.readItemLength(body,p+4);
		    	        	serverResponse = new byte[responseLength];
		    	        	System.arraycopy(body, p+6, serverResponse, 0, responseLength);
		    	        }
		    	        break;
		    	        }
		    	        p+=subLength+4;
		        	}
		        }break;
		        default:
		        	throw new DicomException("ProtocolViolation","Unknown item "+(body[p]&0xff)+" in A-ASSOCIATE-RQ/AC PDU");
		        }
			}
			this.presentationContexts = new PresentationContext[presentationContexts.size()];
			presentationContexts.toArray(this.presentationContexts);
			// Roles are matched by abstract syntax, so every context with that syntax gets the
			// role. Contexts without a matching UID keep their current selection.
			if (roleSupports.size()>0) {
				for(PresentationContext pc:this.presentationContexts) {
					final Integer role = roleSupports.get(pc.abstractSyntax);
					if (role!=null) pc.selection = role;
				}
			}
			// Stays 0 when the peer sent no 4-byte maximum length sub-item.
			this.maxLength = maxLength;
		}
		final static int DICOM_VERSION = 0x0001;
		UserIdentity userIdentity = null;
		/**
		 * The PDU gets a 4-byte length and every nested item a 2-byte one. Each item is copied
		 * into its parent only after its own content is complete, so its length is patched first.
		 */
		@Override
		final void write(OutputStream os) throws IOException {
			PduOutputStream pdu = new PduOutputStream(pduType,true);
			pdu.writeShort(DICOM_VERSION);
			pdu.writeShort(0); // 2 bytes reserved
			pdu.writeAeTitle(calledAeTitle);
			pdu.writeAeTitle(callingAeTitle);
			for(int i=0;i<8*4;i++) pdu.write(0); // 32 bytes reserved
			// 0x10 application context item
			{{
				PduOutputStream applicationContext = new PduOutputStream(0x10);
				applicationContext.writeAscii("1.2.840.10008.3.1.1.1");
				try {
					applicationContext.writeTo(pdu);
				} catch(IOException e) {}
			}}
			// 0x20/0x21 presentation context items
			for(PresentationContext pc:presentationContexts) {
				// Type 1 is written as a request: 0x20 items list the abstract syntax and every
				// proposed transfer syntax. Any other type is written as an accept: 0x21 items
				// carry exactly one transfer syntax.
				PduOutputStream presentationContext = new PduOutputStream(pduType==1?0x20:0x21);
				presentationContext.write(pc.id);
				presentationContext.write(0); // 1 byte reserved
				// In an accept, the stored result is sent only when no transfer syntax was chosen;
				// an accepted context and every request context get 0.
				presentationContext.write((pduType!=1 && pc.transferSyntax==null) ? pc.result : 0); // 1 byte result/negotiated
				presentationContext.write(0); // 1 byte reserved
				if (pduType==1) {
					// 0x30 abstract syntax item
					{{
						PduOutputStream abstractSyntax = new PduOutputStream(0x30);
						abstractSyntax.writeAscii(pc.abstractSyntax);
						try {
							abstractSyntax.writeTo(presentationContext);
						} catch(IOException e) {}
					}}
					// 0x40 transfer syntax items
					for(String transferSyntax:pc.transferSyntaxUids) {
						PduOutputStream transferSyntaxItem = new PduOutputStream(0x40);
						transferSyntaxItem.writeAscii(transferSyntax);
						try {
							transferSyntaxItem.writeTo(presentationContext);
						} catch(IOException e) {}
					}
				} else {
					// 0x40 transfer syntax items (one)
					PduOutputStream transferSyntaxItem = new PduOutputStream(0x40);
					// A context without a chosen transfer syntax still carries a transfer syntax
					// sub-item, with an empty value.
					transferSyntaxItem.writeAscii(pc.transferSyntax==null ? "" : pc.transferSyntax.uid);
					try {
						transferSyntaxItem.writeTo(presentationContext);
					} catch(IOException e) {}
				}
				try {
					presentationContext.writeTo(pdu);
				} catch(IOException e) {}
			}
			// 0x50 user information item
			{{
				PduOutputStream userInformation = new PduOutputStream(0x50);
				// 0x51 maximum length
				{{
					PduOutputStream maxLengthItem = new PduOutputStream(0x51);
					// The cast keeps the low 32 bits; the outgoing constructor always sets 32768.
					maxLengthItem.writeInt((int)maxLength);
					try {
						maxLengthItem.writeTo(userInformation);
					} catch(IOException e) {}
				}}
				// 0x52 implementation class uid item
				{{
					PduOutputStream implementationClassUidItem = new PduOutputStream(0x52);
					implementationClassUidItem.writeAscii("1.2.826.0.1.3680043.2.228.0.2");
					try {
						implementationClassUidItem.writeTo(userInformation);
					} catch(IOException e) {}
				}}
				// 0x54 SCP/SCU role selection
				for(PresentationContext pc:presentationContexts) {
					// Role selection is sent for every selected context in a request, but in an
					// accept only for contexts that have a transfer syntax.
					if ((pc.selection!=0) && (pduType==1 || pc.transferSyntax != null)) {
						final PduOutputStream scpScuRoleSelection = new PduOutputStream(0x54);
						// The UID length is its char count, which equals the byte count writeAscii
						// emits.
						scpScuRoleSelection.writeShort(pc.abstractSyntax.length());
						scpScuRoleSelection.writeAscii(pc.abstractSyntax);
						// pc.selection == 1 means SCU only, == 2 means SCP only, == 3 means both
						scpScuRoleSelection.write(pc.selection==2?0:1);
						scpScuRoleSelection.write(pc.selection==1?0:1);
						try {
							scpScuRoleSelection.writeTo(userInformation);
						} catch(IOException e) {}
					}
				}
				// 0x55 implementation version item
				{{
					PduOutputStream implementationVersion = new PduOutputStream(0x55);
					implementationVersion.writeAscii(Plugin.implementationVersionName);
					try {
						implementationVersion.writeTo(userInformation);
					} catch(IOException e) {}
				}}
				// User identity negotiation item
				if (userIdentity!=null && pduType == 1) {
					// Identity is proposed only in requests. Each branch writes the type, the
					// response flag, the primary field and the secondary field in that order; an
					// identity of any other class leaves the item with no value.
					PduOutputStream userIdentityItem= new PduOutputStream(0x58);
					if (userIdentity instanceof UserIdentityName) {
						userIdentityItem.write(0x01); // user name
						userIdentityItem.write(0x00); // no positive response requested
						userIdentityItem.writeLengthPrefixedString(((UserIdentityName)userIdentity).getName());
						userIdentityItem.writeShort(0); // no secondary field
					} else if (userIdentity instanceof UserIdentityNamePassword) {
						userIdentityItem.write(0x02); // user name and password
						userIdentityItem.write(0x00); // no positive response requested
						userIdentityItem.writeLengthPrefixedString(((UserIdentityNamePassword)userIdentity).getName());
						userIdentityItem.writeLengthPrefixedString(((UserIdentityNamePassword)userIdentity).getPassword());
					} else if (userIdentity instanceof UserIdentityKerberos) {
						userIdentityItem.write(0x03); // Kerberos service ticket
						userIdentityItem.write(0x01); // requests server response
						byte ticket[] = ((UserIdentityKerberos)userIdentity).getServiceTicket();
						userIdentityItem.writeShort(ticket.length);
						userIdentityItem.write(ticket);
						userIdentityItem.writeShort(0); // no secondary field
					} else if (userIdentity instanceof UserIdentitySAML) {
						userIdentityItem.write(0x04); // SAML assertion
						userIdentityItem.write(0x01); // requests server response
						userIdentityItem.writeLengthPrefixedString(((UserIdentitySAML)userIdentity).getAssertion());
						userIdentityItem.writeShort(0); // no secondary field
					}
					try {
						userIdentityItem.writeTo(userInformation);
					} catch(IOException e) {}
				}
				// In an accept, a server response item is added only when the Kerberos or SAML
				// identity holds a non-null response.
				if (userIdentity instanceof UserIdentityKerberos && pduType == 2) {
					final byte serverTicket[] = ((UserIdentityKerberos)userIdentity).getServerTicket();
					// User identity negotiation response item
					if (serverTicket!=null) {
						PduOutputStream userIdentityItem= new PduOutputStream(0x59);
						userIdentityItem.writeShort(serverTicket.length);
						userIdentityItem.write(serverTicket);
						try {
							userIdentityItem.writeTo(userInformation);
						} catch(IOException e) {}
					}
				}
				if (userIdentity instanceof UserIdentitySAML && pduType == 2) {
					final String response = ((UserIdentitySAML)userIdentity).getResponse();
					// User identity negotiation response item
					if (response!=null) {
						final PduOutputStream userIdentityItem= new PduOutputStream(0x59);
						// getBytes() without an argument uses the platform default charset, unlike
						// the UTF-8 used for request fields.
						byte responseBytes[] = response.getBytes();
						userIdentityItem.writeShort(responseBytes.length);
						userIdentityItem.write(responseBytes);
						try {
							userIdentityItem.writeTo(userInformation);
						} catch(IOException e) {}
					}
				}
				try {
					userInformation.writeTo(pdu);
				} catch(IOException e) {}
			}}
			// Only here is the outer 4-byte length patched and the complete PDU copied to os.
			pdu.writeTo(os);
		}
		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder(super.toString());
			sb.append("\n calling AE: ").append(callingAeTitle);
			sb.append("\n called AE: ").append(calledAeTitle);
			if (presentationContexts!=null) {
				for(PresentationContext pc:presentationContexts) {
					sb.append("\n ").append(pc);
				}
			}
			return sb.toString();
		}
	}
	/**
	 * Carries a received data payload together with its length. toString reports only the length,
	 * and write throws an Error instead of serializing.
	 */
	final static class DataPdu extends Pdu {
		final int payloadLength;
		final byte[] payload;
		DataPdu(byte[] payload, int payloadLength) {
			super((byte)4);
			this.payload = payload;
			this.payloadLength = payloadLength;
		}
		@Override
		final void write(OutputStream os) {
			throw new Error("NOT USED");
		}
		@Override
		public final String toString() {
			return super.toString()+" length "+payloadLength;
		}
	}
}
