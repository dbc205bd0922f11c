/*
 * Publishes and discovers multicast DNS services over UDP port 5353. The constructor opens one
 * non-blocking datagram channel for each address of each usable network interface, joins the IPv4
 * or IPv6 multicast group on it, registers it with one shared selector and starts a daemon thread
 * that reads every incoming message. That thread answers questions from the records stored by
 * publishService. It also routes SRV and TXT records for the names passed to queryService to their
 * listeners, linking the two through PTR records. Subclasses supply logError, and close ends the
 * thread by closing the selector and channels.
 */
package com.inet.mdns;

import com.inet.lib.util.NetworkFunctions;
import com.inet.mdns.record.AAAARecord;
import com.inet.mdns.record.ARecord;
import com.inet.mdns.record.PtrRecord;
import com.inet.mdns.record.Record;
import com.inet.mdns.record.SrvRecord;
import com.inet.mdns.record.TxtRecord;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractMulticastDNS implements AutoCloseable {

    private static final int PORT = 5353;

    /**
     * Multicast groups that the channels join and that send targets; they stay null if the static
     * block fails to build them.
     */
    private static final InetAddress              GROUP4;

    private static final InetAddress              GROUP6;

    private static final InetSocketAddress        ADDRESS4;

    private static final InetSocketAddress        ADDRESS6;

    static {
        InetAddress temp4 = null;
        InetAddress temp6 = null;
        // Both arguments are numeric literals, so getByName parses them without a name lookup.
        try {
            temp4 = InetAddress.getByName( "224.0.0.251" );
            temp6 = InetAddress.getByName( "FF02::FB" );
        } catch( Throwable ex ) {
            ex.printStackTrace( System.err );
        }
        GROUP4 = temp4;
        GROUP6 = temp6;

        ADDRESS4 = new InetSocketAddress( GROUP4, PORT );
        ADDRESS6 = new InetSocketAddress( GROUP6, PORT );
    }

    /**
     * Shared by all channels; the listening thread blocks on it, and closing it is what ends that
     * thread's loop.
     */
    private Selector                              selector;

    private List<DatagramChannel>                 channels   = new ArrayList<>();

    private Thread                                listeningThread;

    /**
     * Set by close before the selector is closed, so the exception this causes in the listening
     * thread ends the loop without being logged.
     */
    private boolean                               closing;

    /**
     * First IPv4 address met in the constructor, used for the A record of published services; null
     * if there is none, and then no A record is added.
     */
    private Inet4Address                          localIpv4Address;

    private Inet6Address                          localIp6vAddress;

    /**
     * Keyed by the type exactly as passed to publishService. The listening thread looks it up with
     * the question name lowercased and reduced by localName, so a question for "_http._tcp.local."
     * finds records published under "_http._tcp".
     */
    private ConcurrentHashMap<String, List<Record>> localServiceMap     = new ConcurrentHashMap<>();

    /**
     * Keyed by the name exactly as passed to queryService; every access synchronizes on this map
     * because caller threads and the listening thread both use it.
     */
    private Map<String, Collection<ServiceListener>> serviceListenerMap = new HashMap<>();

    /**
     * Maps an instance name taken from a PTR record to the local form of the queried type, so that
     * later SRV and TXT records, which carry the instance name, can be sent to that type's
     * listeners.
     */
    private Map<String, String>                   pointerMap = new HashMap<>();

    private String                hostName        = NetworkFunctions.getLocalHostName();

    protected abstract void logError( Throwable e );

    /**
     * An IOException from opening the selector or listing the interfaces propagates; a failure for
     * a single address is only logged, and that address gets no channel.
     */
    public AbstractMulticastDNS() throws IOException {
        selector = Selector.open();

        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
        while( networks.hasMoreElements() ) {
            NetworkInterface network = networks.nextElement();
            Enumeration<InetAddress> addresses = network.getInetAddresses();
            // only use active, non-loopback, non-virtual interfaces that support multicast
            if( network.isLoopback() || !network.supportsMulticast() || network.isVirtual() || network.isVirtual()
                || !network.isUp() ) {
                continue;
            }
            while( addresses.hasMoreElements() ) {
                InetAddress address = addresses.nextElement();
                try {
                    final InetAddress group;
                    final ProtocolFamily protocol;
                    if( address instanceof Inet4Address ) {
                        group = GROUP4;
                        protocol = StandardProtocolFamily.INET;
                        // Only the first address of each family is kept, across all interfaces.
                        if( localIpv4Address == null ) {
                            localIpv4Address = (Inet4Address)address;
                        }
                    } else {
                        group = GROUP6;
                        protocol = StandardProtocolFamily.INET6;
                        if( localIp6vAddress == null ) {
                            localIp6vAddress = (Inet6Address)address;
                        }
                    }
                    DatagramChannel channel = DatagramChannel.open( protocol );
                    // Address reuse lets every channel, and other responders on the host, bind the
                    // same port 5353.
                    channel.setOption( StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE );
                    channel.setOption( StandardSocketOptions.IP_MULTICAST_IF, network );
                    channel.setOption( StandardSocketOptions.IP_MULTICAST_TTL, 255 );
                    channel.configureBlocking( false );
                    channel.join( group, network );
                    // Binding the wildcard address on 5353 lets the channel receive the group
                    // traffic it joined above.
                    channel.bind( new InetSocketAddress( PORT ) );
                    channel.register( selector, SelectionKey.OP_READ );
                    channels.add( channel );
                } catch( Exception ex ) {
                    logError( new RuntimeException( "No broadcast was send to address: " + address
                                                    + " on network interface: " + network, ex ) );
                }
            }
        }

        listeningThread = new Thread( "MulticastDNS listening" ) {

            @Override
            public void run() {
                runListening();
            }
        };
        // As a daemon, the thread does not keep the JVM running once all other threads end.
        listeningThread.setDaemon( true );
        listeningThread.start();
    }

    private void runListening() {
        try {
            // One 2048-byte buffer is reused for every datagram; the channel drops the part of a
            // larger datagram that does not fit, and the parser then sees only the bytes received.
            byte[] buf = new byte[2048];
            ByteBuffer buffer = ByteBuffer.wrap( buf );
            // Collects the matching records for all questions of one message; it is sent as a
            // single response and cleared afterwards.
            ArrayList<Record> answers = new ArrayList<>();
            while( !closing ) {
                selector.select(); // block until an incoming message
                Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                while( selectedKeys.hasNext() ) {
                    SelectionKey key = selectedKeys.next();
                    // Removing the key keeps it from being handled again on the next select.
                    selectedKeys.remove();
                    buffer.clear(); // prepare buffer for writing
                    ((DatagramChannel)key.channel()).receive( buffer );
                    // After receive, position equals the number of bytes written, so it is the
                    // message length.
                    Message receivedMsg = Message.fromByteArray( buf, buffer.position() );
                    for( Question question : receivedMsg.getQuestions() ) {
                        // For example "_HTTP._tcp.local." becomes "_http._tcp.local." and then
                        // "_http._tcp".
                        String serviceName = localName( question.getName().toLowerCase() );
                        List<Record> records = localServiceMap.get( serviceName );
                        if( records != null ) {
                            for( Record record : records ) {
                                // TODO use only records that match the
                                // question
                                answers.add( record );
                            }
                        }
                    }
                    
                    // Answer and authority records are searched; additional records are not parsed
                    // by Message.
                    ArrayList<Record> allRecords = new ArrayList<>();
                    allRecords.addAll( receivedMsg.getAnswers() );
                    allRecords.addAll( receivedMsg.getAuthoritativeAnswers() );
                    // PTR records are handled in a first pass so that SRV and TXT records in the
                    // same message can already be routed through pointerMap in the second.
                    for( Record record : allRecords ) {
                        if( record instanceof PtrRecord ) {
                            String serviceName = localName( record.getName() );
                            boolean hasListeners;
                            synchronized( serviceListenerMap ) {
                                hasListeners = serviceListenerMap.containsKey( serviceName );
                            }
                            if( hasListeners ) {
                                pointerMap.put( ((PtrRecord)record).getServiceName(), serviceName );
                            }
                        }
                    }
                    for( Record record : allRecords ) {
                        if( record instanceof SrvRecord || record instanceof TxtRecord ) {
                            // Matched by exact record name, without lowercasing.
                            String serviceName = pointerMap.get( record.getName() );
                            if( serviceName == null ) {
                                continue;
                            }
                            Collection<ServiceListener> listeners;
                            synchronized( serviceListenerMap ) {
                                Collection<ServiceListener> registered = serviceListenerMap.get( serviceName );
                                // The listeners are copied under the lock, so they are called
                                // without holding it, and a concurrent add or remove cannot
                                // disturb the loop.
                                listeners = registered == null ? null : new ArrayList<>( registered );
                            }
                            if( listeners == null ) {
                                continue;
                            }
                            
                            if( record instanceof SrvRecord ) {
                                SrvRecord srvRecord = (SrvRecord)record;
                                for( ServiceListener listener : listeners ) {
                                    listener.onServiceReceived( srvRecord.getName(), srvRecord.getTarget(),
                                                                 srvRecord.getPort() );
                                }
                            } else {
                                TxtRecord txtRecord = (TxtRecord)record;
                                for( ServiceListener listener : listeners ) {
                                    listener.onTextReceived( txtRecord.getName(), txtRecord.getText() );
                                }
                            }
                        }
                    }
                    // The response is sent to the group on every channel, not only to the one the
                    // question arrived on.
                    if( answers.size() > 0 ) {
                        Message msg = new Message();
                        msg.setFlags( Message.FLAGS_AUTHORATIVE | Message.FLAGS_RESPONSE );
                        msg.addAnswers( answers );
                        send( msg );
                        answers.clear();
                    }
                }
            }
        } catch( Throwable e ) {
            if( !closing ) {
                logError( e );
            }
        }
    }

    /**
     * Removes one trailing occurrence; for example ("a.local", ".local") gives "a", and a string
     * without that ending is returned unchanged.
     */
    private static String removeTrailing( String str, String textToRemove ) {
        if( str.endsWith( textToRemove ) ) {
            return str.substring( 0, str.length() - textToRemove.length() );
        }
        return str;
    }

    /**
     * The group is chosen by the family of the channel's bound address, which follows the protocol
     * family the channel was opened with. A failure on one channel is logged and the remaining
     * channels are still used.
     */
    private void send( Message msg ) throws IOException {
        byte[] buf = msg.toByteArray();
        for( DatagramChannel channel : channels ) {
            InetAddress local = ((InetSocketAddress)channel.getLocalAddress()).getAddress();
            InetSocketAddress address;
            if( local instanceof Inet4Address ) {
                address = ADDRESS4;
            } else {
                address = ADDRESS6;
            }
            try {
                channel.send( ByteBuffer.wrap( buf ), address );
            } catch( IOException e ) {
                logError(e);
            }
        }
    }

    /**
     * Builds the PTR records from the type to the instance and from the service enumeration name
     * to the type, an SRV record pointing at this host, a TXT record, and A and AAAA records when
     * addresses exist. Nothing is sent here; the records are only returned in answer to questions.
     * Publishing the same type again replaces its records.
     */
    public void publishService( String type, String name, int port, String txt ) throws IOException {
        String fullType = globalName( type );
        name = globalName( name );

        ArrayList<Record> records = new ArrayList<>();
        records.add( new PtrRecord( fullType, name ) );
        records.add( new PtrRecord( "_services._dns-sd._udp", fullType ) );
        records.add( new SrvRecord( name, 0, 0, port, hostName ) );
        records.add( new TxtRecord( name, txt ) );
        if( localIpv4Address != null ) {
            records.add( new ARecord( hostName, localIpv4Address ) );
        }
        if( localIp6vAddress != null ) {
            records.add( new AAAARecord( hostName, localIp6vAddress ) );
        }
        localServiceMap.put( type, records );
    }

    /**
     * The listener is registered before the question is sent, so that PTR replies can be matched.
     * Adding the same listener twice makes it be called twice.
     */
    public void queryService( String serviceName, ServiceListener listener ) throws IOException {
        Message msg = new Message();
        // type ANY (255), class IN (1)
        msg.getQuestions().add( new Question( globalName( serviceName ), 255, 1 ) );
        synchronized( serviceListenerMap ) {
            Collection<ServiceListener> listeners = serviceListenerMap.get( serviceName );
            if( listeners == null ) {
                listeners = new LinkedList<>();
                serviceListenerMap.put( serviceName, listeners );
            }
            listeners.add( listener );
        }
        send( msg );
    }

    /**
     * Removes one occurrence of the listener. The name stays in the map even with no listeners
     * left, so PTR records for it are still put into pointerMap.
     */
    public void removeServiceListener( String serviceName, ServiceListener listener ) {
        synchronized( serviceListenerMap ) {
            Collection<ServiceListener> listeners = serviceListenerMap.get( serviceName );
            if( listeners != null ) {
                listeners.remove( listener );
            }
        }
    }

    /**
     * For example "_http._tcp" becomes "_http._tcp.local.", while "printer.local" only gains the
     * final dot.
     */
    private static String globalName( String name ) {
        if( !name.endsWith( "." ) ) {
            name = name + ".";
        }
        if( !name.endsWith( ".local." ) ) {
            name = name + "local.";
        }
        return name;
    }

    /**
     * Reverses globalName; for example "_http._tcp.local." becomes "_http._tcp".
     */
    private static String localName( String name ) {
        return removeTrailing( removeTrailing( name, "." ), ".local" );
    }

    @Override
    public void close() {
        closing = true;
        try {
            selector.close();
            for( DatagramChannel channel : channels ) {
                channel.close();
            }
        } catch( IOException ex ) {
            logError( ex );
        }
    }

}
