/*
 * Holds one DNS message and converts it to and from the wire format: a header of six 16-bit fields
 * (id, flags and four section counts) followed by questions, answer records and authority records.
 * fromByteArray parses through MDNSInputStream and Record.read, and toByteArray writes through
 * MDNSOutputStream and each item's writeTo.
 */
package com.inet.mdns;

import com.inet.mdns.record.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message {

    /**
     * Bits of the header flags word: the response bit and the authoritative answer bit.
     */
    public final static int                 FLAGS_RESPONSE     = 0x08000;

    public final static int                 FLAGS_AUTHORATIVE  = 0x00400;

    private int                   id;

    private int                   flags;

    private List<Question>        questions          = new ArrayList<>();

    private List<Record>          answers            = new ArrayList<>();

    private List<Record>          authoritativeAnswers = new ArrayList<>();

    /**
     * Parses up to length bytes of buf. On an IOException the parts read so far are returned. A
     * record for which Record.read gives null is skipped, though it still counts toward its
     * section, and the additional section is not parsed.
     */
    public static Message fromByteArray( byte[] buf, int length ) {
        Message msg = new Message();

        MDNSInputStream in = new MDNSInputStream( buf, 0, length );
        try {
            msg.id = in.readUnsignedShort();
            msg.flags = in.readUnsignedShort();
            int numQuestions = in.readUnsignedShort();
            int numAnswers = in.readUnsignedShort();
            int numAuthorities = in.readUnsignedShort();
            in.readUnsignedShort(); // num additional
            for( int i = 0; i < numQuestions; i++ ) {
                // Java evaluates arguments from left to right, so the name, type and class are
                // read in wire order.
                msg.questions.add( new Question( in.readName(), in.readUnsignedShort(), in.readUnsignedShort() ) );
            }
            for( int i = 0; i < numAnswers; i++ ) {
                Record record = Record.read( in );
                if( record != null ) {
                    msg.answers.add( record );
                }
            }
            for( int i = 0; i < numAuthorities; i++ ) {
                Record record = Record.read( in );
                if( record != null ) {
                    msg.authoritativeAnswers.add( record );
                }
            }
        } catch( IOException e ) {
            // truncated or malformed data: return what was parsed so far
        }

        return msg;
    }

    /**
     * id and flags are written as set (id stays 0 unless set); the additional count is always
     * written as 0 because no additional records are kept.
     */
    public byte[] toByteArray() {
        MDNSOutputStream out = new MDNSOutputStream();

        out.writeShort( id );
        out.writeShort( flags );
        out.writeShort( questions.size() );
        out.writeShort( answers.size() );
        out.writeShort( authoritativeAnswers.size() );
        out.writeShort( 0 );
        for( Question question : questions ) {
            question.writeTo( out );
        }
        for( Record record : answers ) {
            record.writeTo( out );
        }
        for( Record record : authoritativeAnswers ) {
            record.writeTo( out );
        }

        return out.toByteArray();
    }

    public void setFlags( int flags ) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "Q:" + questions + "   A: " + answers + "   AA: " + authoritativeAnswers;
    }

    public void addQuestion( Question question ) {
        questions.add( question );
    }

    public void addAnswer( Record record ) {
        answers.add( record );
    }

    /**
     * Copies the records into the answers, so clearing the passed list afterwards leaves them in
     * this message.
     */
    public void addAnswers( ArrayList<Record> records ) {
        answers.addAll( records );
    }

    public void addAuthoriativeAnswer( Record record ) {
        authoritativeAnswers.add( record );
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Package-private, used by the listening loop to read the parsed records.
     */
    List<Record> getAnswers() {
        return answers;
    }

    List<Record> getAuthoritativeAnswers() {
        return authoritativeAnswers;
    }
}
