/*
 * The comparison page: a plain view on the service methods of the servlet "/comparison" and on the websocket events
 * of the comparison web GUI.
 */
(function() {
    'use strict';

    var path = location.pathname;
    var base = path.substring( 0, path.indexOf( '/comparison' ) + '/comparison'.length );
    var ctx = base.substring( 0, base.length - '/comparison'.length );
    var ws, pollingID, guid = null, profiles = [], visibility = null, appendDiffs = false, diffCount = 0, compareError = null;
    var pages = { first: [], second: [] }, overlays = { first: [], second: [] };

    function t( key ) {
        return ( window.i18n && window.i18n[key] ) || key;
    }

    function $( id ) {
        return document.getElementById( id );
    }

    function message( text ) {
        $( 'message' ).textContent = text || '';
    }

    function el( tag, text, attrs ) {
        var e = document.createElement( tag );
        if( text != null ) {
            e.textContent = text;
        }
        for( var name in attrs || {} ) {
            e.setAttribute( name, attrs[name] );
        }
        return e;
    }

    function query( params ) {
        return Object.keys( params ).map( function( k ) {
            return encodeURIComponent( k ) + '=' + encodeURIComponent( params[k] );
        } ).join( '&' );
    }

    /** The URL of a service method that writes its answer itself (images and downloads). */
    function url( method, params ) {
        return base + '/' + method + '?' + query( params );
    }

    /** Calls a service method with JSON data and optional files; resolves with the returned JSON. */
    function call( method, data, files ) {
        var init = { method: 'POST', credentials: 'same-origin' };
        if( files && files.length ) {
            var form = new FormData();
            form.append( 'data', JSON.stringify( data || {} ) );
            files.forEach( function( file, i ) {
                form.append( 'attachment' + i, file, file.name );
            } );
            init.body = form;
        } else {
            init.headers = { 'Content-Type': 'application/json' };
            init.body = JSON.stringify( data || {} );
        }
        return fetch( base + '/' + method, init ).then( function( response ) {
            return response.text().then( function( text ) {
                var json = text ? JSON.parse( text ) : null;
                if( !response.ok ) {
                    throw new Error( json && ( json.errorMessage || json.message ) || response.statusText );
                }
                return json;
            } );
        } ).catch( function( e ) {
            message( e.message );
            throw e;
        } );
    }

    function send( event, data ) {
        if( ws && ws.readyState === 1 ) {
            ws.send( JSON.stringify( { event: event, data: data || {} } ) );
        }
    }

    function connect( onOpen ) {
        ws = new WebSocket( ( location.protocol === 'https:' ? 'wss://' : 'ws://' ) + location.host + ctx + '/websocket' );
        ws.binaryType = 'arraybuffer';
        ws.onopen = onOpen;
        ws.onclose = function() {
            setTimeout( function() { connect( onOpen ); }, 3000 );
        };
        ws.onmessage = function( e ) {
            var m = JSON.parse( typeof e.data === 'string' ? e.data : new TextDecoder().decode( e.data ) );
            var handler = events[m.event];
            if( handler ) {
                handler( m.data );
            }
        };
    }

    // ---------- events from the server ----------
    var events = {
        pollingID: function( id ) {
            pollingID = id;
        },
        error: message,
        compareerror: function( text ) {
            compareError = text;
            message( text );
            $( 'state' ).textContent = text;
        },
        notfound: function() { message( t( 'notfound' ) ); },
        forbidden: function() { message( t( 'forbidden' ) ); },
        noownerpermission: function() { message( t( 'noownerpermission' ) ); },
        quotaexceeded: function() { message( t( 'quotaexceeded' ) ); },
        initialdata: function( data ) {
            guid = data.guid;
            history.replaceState( null, '', base + '/' + guid );
            $( 'export' ).href = url( 'export', { guid: guid, paperwidth: 793, paperheight: 1122, documents: 'both' } );
            $( 'report' ).href = url( 'report', { guid: guid, reportformat: 'pdf' } );
            profiles = data.compareProfiles || [];
            showProfiles( data.configurationid );
            showDocument( data.firstDocument );
            showDocument( data.secondDocument );
            showProgress( data.progress );
            showMeta( data.metaData );
            showPublished( data );
            showContingent( data.contingent );
            showViewers( data.viewers );
            if( data.error ) {
                message( data.error );
            }
            if( data.viewOptions && data.viewOptions.zoom ) {
                $( 'zoom' ).value = data.viewOptions.zoom;
            }
            pages.first = data.firstPages || [];
            pages.second = data.secondPages || [];
            overlays = { first: [], second: [] };
            showPages();
            showDiffs( data.pageDiffs, false );
            loadVisibility();
        },
        documentdata: showDocument,
        metadata: function( data ) { showMeta( data.metaData ); },
        viewers: function( data ) { showViewers( data.viewers ); },
        published: showPublished,
        contingent: showContingent,
        totalsize: function() {},
        progress: showProgress,
        page: function( page ) {
            pages[page.first ? 'first' : 'second'][page.index] = page;
            showPages();
        },
        textinfo: function() {},
        pagerange: function() {},
        pageannotations: function( data ) {
            var side = data.first ? 'first' : 'second';
            overlays[side][data.pageIndex] = data.highlights;
            showHighlights( side, data.pageIndex );
        },
        recommendationready: function() {
            call( 'profile.sidebar.recommendations', sidebarIds() ).then( function( r ) { showRecommendations( r.recommendedUiValues ); } );
        },
        comparisonfinished: function() {
            $( 'state' ).textContent = compareError || t( 'finished' );
            send( 'reload', { guid: guid, toReload: [ 'differences', 'overlays' ] } );
        },
        pagediffgroups: function( data ) {
            showDiffs( data, appendDiffs );
            appendDiffs = false;
        },
        configuration: function( data ) {
            profiles = data.compareProfiles || [];
            showProfiles( $( 'profiles' ).value );
        },
        settingupdate: function() {
            // the visibility of the filters' highlights changed: the server sends those to show again
            overlays = { first: [], second: [] };
            [].forEach.call( document.querySelectorAll( '#pages .highlight' ), function( e ) { e.remove(); } );
            send( 'reload', { guid: guid, toReload: [ 'overlays' ] } );
        },
        modvisupdate: function() {},
        searchresult: function( hits ) {
            $( 'search-hits' ).textContent = t( 'hits' ) + ': ' + hits.map( function( h ) {
                return ( h.first ? '1:' : '2:' ) + ( h.page + 1 );
            } ).join( ', ' );
        },
        comparisonChanged: function( data ) {
            var row = $( 'row-' + data.comparison.guid );
            if( row && data.removed ) {
                row.remove();
            } else if( row ) {
                row.replaceWith( comparisonRow( data.comparison ) );
            }
        },
        'mycomparisons.searchresult': function( data ) {
            showComparisons( data.comparisons );
        }
    };

    // ---------- the comparison ----------
    function showDocument( doc ) {
        if( !doc ) {
            return;
        }
        var side = doc.first ? 'first' : 'second';
        $( 'doc-' + side ).textContent = ( doc.filename || '' ) + ( doc.passwordRequired ? ' (' + t( 'passwordrequired' ) + ')' : '' );
        $( 'preview-' + side ).src = doc.hasPreview ? url( 'preview', { guid: guid, first: doc.first, size: 'S', t: doc.previewLastmodified } ) : '';
    }

    function showProgress( progress ) {
        if( progress ) {
            $( 'state' ).textContent = t( 'state' ) + ': ' + progress.state + ( progress.progress ? ' ' + progress.progress + '%' : '' );
        }
    }

    function showMeta( meta ) {
        if( meta && document.activeElement !== $( 'title' ) ) {
            $( 'title' ).value = meta.title || '';
        }
    }

    function showPublished( data ) {
        $( 'published' ).textContent = data.publishing && data.publishing !== 'none' ? t( 'published' ) + ' ' + ( data.publishingLabel || '' ) : '';
    }

    function showContingent( c ) {
        if( c ) {
            $( 'contingent' ).textContent = c.comparisons + ' / ' + ( c.comparisonsMax < 0 ? '\u221e' : c.comparisonsMax );
        }
    }

    function showViewers( viewers ) {
        var box = $( 'viewers' );
        box.textContent = '';
        ( viewers || [] ).forEach( function( v ) {
            box.appendChild( el( 'img', null, { 'class': 'viewer', title: v.userID, src: url( 'userimage', { username: v.userID, size: 24 } ) } ) );
        } );
    }

    function showProfiles( selected ) {
        var select = $( 'profiles' );
        select.textContent = '';
        // the user's changed copy of a profile of the program, under its name, stands in its place
        var copies = profiles.map( function( p ) {
            return profiles.find( function( c ) { return c.sourceDefaultProfileId === p.id && c.name === p.name; } );
        } );
        profiles.forEach( function( p, i ) {
            if( copies.indexOf( p ) >= 0 ) {
                return;
            }
            var shown = copies[i] || p;
            var option = el( 'option', shown.name, { value: shown.id } );
            option.selected = shown.id === selected || p.id === selected;
            select.appendChild( option );
        } );
        $( 'profile-export' ).href = select.value ? url( 'exportconfig', { configid: select.value } ) : '#';
        loadSidebar();
    }

    // ---------- the settings sidebar of the profile ----------
    var sidebarLabels = {};

    function sidebarIds() {
        return { profileId: $( 'profiles' ).value || null, comparisonId: guid };
    }

    function loadSidebar() {
        call( 'profile.sidebar.ui', sidebarIds() ).then( function( r ) {
            var box = $( 'sidebar' );
            box.textContent = '';
            r.uiGroups.forEach( function( group ) {
                var set = el( 'fieldset', null, { title: r.groupTooltips[group.key] || '' } );
                set.appendChild( el( 'legend', group.label ) );
                showProperties( set, ( group.header ? [ group.header ] : [] ).concat( group.properties ), r.values, r.editable );
                box.appendChild( set );
            } );
            $( 'profile-problems' ).textContent = '';
            r.validationProblems.forEach( function( problem ) { $( 'profile-problems' ).appendChild( el( 'li', problem ) ); } );
            $( 'profile-restore' ).textContent = '';
            r.restorableDefaultProfiles.forEach( function( p ) {
                var restore = el( 'button', t( 'profile.restore' ) + ' ' + p.name, { title: p.description || '' } );
                restore.onclick = function() {
                    call( 'profile.defaults.restore', { profileId: p.id } ).then( function( r ) {
                        profiles = r.profiles;
                        showProfiles( $( 'profiles' ).value );
                    } );
                };
                $( 'profile-restore' ).appendChild( restore );
            } );
            showRecommendations( r.recommendedUiValues );
        } );
    }

    /** A control for each property of a group or section; a change is saved at once. */
    function showProperties( box, properties, values, editable ) {
        properties.forEach( function( p ) {
            if( p.properties ) {
                showProperties( box, p.properties, values, editable );
                return;
            }
            var value = values[p.key], input;
            if( p.type === 'checkbox' ) {
                input = el( 'input', null, { type: 'checkbox' } );
                input.checked = !!value;
            } else if( p.selectOptions ) {
                input = el( 'select' );
                p.selectOptions.forEach( function( o ) { input.appendChild( el( 'option', o.label, { value: o.value } ) ); } );
                input.value = value;
            } else {
                input = el( 'input', null, { value: value == null ? '' : typeof value === 'object' ? JSON.stringify( value ) : value } );
            }
            input.disabled = !editable;
            input.onchange = function() {
                var v = p.type === 'checkbox' ? input.checked : p.selectOptions || value == null || typeof value === 'string' ? input.value : JSON.parse( input.value );
                call( 'profile.sidebar.save', { profileId: $( 'profiles' ).value || null, comparisonId: guid, key: p.key, value: v } ).then( function( r ) {
                    message( r.validation ? r.validation.message : '' );
                    // a change to a profile of the program is saved in a new copy of the user: the list without a profile to delete shows it
                    var before = $( 'profiles' ).value;
                    call( 'deleteprofile', {} ).then( function( d ) {
                        profiles = d.profiles;
                        showProfiles( before );
                        ( $( 'profiles' ).value === before ? Promise.resolve() : call( 'profile.sidebar.selection', sidebarIds() ) ).then( loadVisibility );
                    } );
                } );
            };
            sidebarLabels[p.key] = p.label || p.key;
            var label = el( 'label', ( p.label || '' ) + ' ', { title: p.description || '' } );
            label.appendChild( input );
            box.appendChild( label );
        } );
    }

    function showRecommendations( recommendations ) {
        var list = $( 'profile-recommendations' );
        list.textContent = '';
        Object.keys( recommendations ).forEach( function( key ) {
            list.appendChild( el( 'li', t( 'profile.recommended' ) + ': ' + ( sidebarLabels[key] || key ) + ' = ' + recommendations[key].value ) );
        } );
    }

    function showPages() {
        [ 'first', 'second' ].forEach( function( side ) {
            var box = $( 'pages-' + side );
            box.textContent = '';
            pages[side].forEach( function( page, i ) {
                if( !page ) {
                    return;
                }
                var img = el( 'img', null, { alt: side + ' ' + ( i + 1 ), width: Math.round( page.width * $( 'zoom' ).value / 100 ) } );
                img.src = url( 'pageimage', { guid: guid, first: side === 'first', pageindex: i, annotation: false } );
                img.onclick = function() {
                    call( 'loadtextselection', { guid: guid, pageIndex: i, first: side === 'first' } ).then( function( r ) {
                        $( 'text' ).textContent = ( r.textSelectionData || [] ).map( function( w ) { return w.word; } ).join( ' ' );
                    } );
                };
                var frame = el( 'div', null, { 'class': 'page', id: 'page-' + side + '-' + i } );
                frame.appendChild( img );
                box.appendChild( frame );
                showHighlights( side, i );
            } );
        } );
    }

    /** Draws the highlights of the filters shown in the visibility settings over the page (the server draws only CUSTOM). */
    function showHighlights( side, i ) {
        var frame = $( 'page-' + side + '-' + i ), page = pages[side][i];
        ( frame && overlays[side][i] || [] ).filter( function( h ) { return h.appearance !== 'CUSTOM'; } ).forEach( function( h ) {
            var v = ( visibility && visibility.filterVisibilities || [] ).find( function( f ) { return f.id === h.type; } );
            var height = h.appearance === 'STRIKEOUT' ? h.height / 2 : h.appearance === 'UNDERLINE' ? h.height - 4 : h.height;
            var box = el( 'div', h.caption, { 'class': 'highlight ' + h.appearance, title: h.caption || '' } );
            box.style.cssText = 'left:' + h.x * 100 / page.width + '%;top:' + h.y * 100 / page.height + '%;width:' + h.width * 100 / page.width
                + '%;height:' + height * 100 / page.height + '%;color:' + ( v && v.color || 'rgb(' + ( h.color >> 16 & 255 ) + ',' + ( h.color >> 8 & 255 ) + ',' + ( h.color & 255 ) + ')' );
            frame.appendChild( box );
        } );
    }

    function showDiffs( data, append ) {
        var list = $( 'diffs' );
        if( !append ) {
            list.textContent = '';
        }
        if( !data ) {
            return;
        }
        ( data.pageDiffGroups || [] ).forEach( function( group ) {
            var item = el( 'li', group.type + ( group.description ? ': ' + group.description : '' ) );
            var sub = el( 'ul' );
            ( group.diffs || [] ).forEach( function( diff ) {
                var box = el( 'input', null, { type: 'checkbox' } );
                box.checked = diff.visible;
                box.onchange = function() {
                    send( 'modvisupdate', { guid: guid, groupIndex: diff.gIdx, modificationIndex: diff.mIdx, visible: box.checked } );
                };
                var li = el( 'li' );
                li.appendChild( box );
                li.appendChild( document.createTextNode( ' ' + diff.message ) );
                sub.appendChild( li );
            } );
            item.appendChild( sub );
            list.appendChild( item );
        } );
        $( 'more' ).hidden = !data.hasMore;
    }

    function loadVisibility() {
        call( 'loadvisibilitysettings', { guid: guid, profileId: $( 'profiles' ).value || null } ).then( function( r ) {
            visibility = r;
            var box = $( 'visibility' );
            box.textContent = '';
            ( r.differenceVisibilities || [] ).concat( r.filterVisibilities || [] ).forEach( function( v ) {
                var label = el( 'label', null, { title: v.tooltip || '' } );
                var check = el( 'input', null, { type: 'checkbox' } );
                check.checked = v.active;
                check.onchange = function() {
                    v.active = check.checked;
                    if( v.id === 'ONLYPAGESWITHDIFFS' ) {
                        send( 'settingupdate', { guid: guid, settingName: 'visible.' + v.type + '.' + v.id, settingValue: String( v.active ) } );
                    }
                };
                label.appendChild( check );
                label.appendChild( document.createTextNode( ' ' + v.displayName + ' ' ) );
                if( v.color ) {
                    var color = el( 'input', null, { type: 'color', value: v.color } );
                    color.onchange = function() { v.color = color.value; };
                    label.appendChild( color );
                }
                box.appendChild( label );
            } );
        } );
    }

    function upload( side ) {
        var file = $( 'file-' + side ).files[0];
        if( file ) {
            call( 'uploaddocument', { guid: guid, first: side === 'first', profileId: $( 'profiles' ).value || null,
                attachments: [ { name: file.name, lastModified: file.lastModified } ] }, [ file ] );
        }
    }

    function openComparison( id ) {
        showSection( 'compare' );
        send( 'mycomparisons.disconnect', {} );
        send( 'connect', { guid: id || null } );
    }

    function showSection( name ) {
        $( 'compare' ).hidden = name !== 'compare';
        $( 'list' ).hidden = name !== 'list';
    }

    // ---------- my comparisons ----------
    function comparisonRow( c ) {
        var row = el( 'tr', null, { id: 'row-' + c.guid } );
        var title = el( 'input', null, { value: c.metaData.title || c.firstDocumentName || '', size: 30 } );
        title.onchange = function() { send( 'titlechanged', { guid: c.guid, title: title.value } ); };
        var cells = [ title, el( 'span', ( c.firstDocumentName || '' ) + ' / ' + ( c.secondDocumentName || '' ) ), el( 'span', c.state ),
            el( 'span', c.differences + ' ' + t( 'differences' ) ), el( 'span', c.publishingLabel || '' ) ];
        var open = el( 'button', t( 'open' ) );
        open.onclick = function() { openComparison( c.guid ); };
        var del = el( 'button', t( 'delete' ) );
        del.onclick = function() { call( 'delete', { guid: c.guid } ).then( function() { row.remove(); } ); };
        var pub = el( 'button', t( c.publishing !== 'private' ? 'unpublish' : 'publish' ) );
        pub.onclick = function() {
            call( c.publishing !== 'private' ? 'unpublish' : 'publish', { guid: c.guid } ).then( searchList );
        };
        cells.push( open, del, pub, el( 'a', t( 'export' ), { href: url( 'export', { guid: c.guid, paperwidth: 793, paperheight: 1122, documents: 'both' } ) } ),
            el( 'a', t( 'report' ), { href: url( 'report', { guid: c.guid, reportformat: 'pdf' } ) } ) );
        cells.forEach( function( cell ) {
            var td = el( 'td' );
            td.appendChild( cell );
            row.appendChild( td );
        } );
        return row;
    }

    function showComparisons( list ) {
        var table = $( 'comparisons' );
        table.textContent = '';
        ( list || [] ).forEach( function( c ) { table.appendChild( comparisonRow( c ) ); } );
    }

    function searchList() {
        send( 'mycomparisons.executesearch', { phrase: $( 'list-phrase' ).value, showPublic: $( 'list-public' ).checked,
            sorting: $( 'list-sort' ).value, viewSize: 100 } );
    }

    function openList() {
        showSection( 'list' );
        if( guid ) {
            send( 'disconnect', { guid: guid, searchActive: !!$( 'search' ).value } );
            guid = null;
        }
        send( 'mycomparisons.connect', {} );
        searchList();
    }

    // ---------- wiring ----------
    function wire() {
        [].forEach.call( document.querySelectorAll( '[data-i18n]' ), function( e ) { e.textContent = t( e.getAttribute( 'data-i18n' ) ); } );
        [].forEach.call( document.querySelectorAll( '[data-i18n-placeholder]' ), function( e ) { e.placeholder = t( e.getAttribute( 'data-i18n-placeholder' ) ); } );
        [ 'first', 'second' ].forEach( function( side ) {
            $( 'file-' + side ).onchange = function() { upload( side ); };
            $( 'clear-' + side ).onclick = function() {
                call( 'cleardocument', { guid: guid, first: side === 'first' } ).then( function() {
                    showDocument( { first: side === 'first' } );
                } );
            };
            $( 'setpw-' + side ).onclick = function() {
                call( 'setpassword', { guid: guid, first: side === 'first', password: $( 'pw-' + side ).value } ).then( function( r ) {
                    showDocument( r.document );
                } );
            };
        } );
        $( 'title' ).onchange = function() { send( 'titlechanged', { guid: guid, title: $( 'title' ).value } ); };
        $( 'execute' ).onclick = function() {
            message( '' );
            compareError = null;
            call( 'execute', { guid: guid, configuration: $( 'profiles' ).value || null } );
        };
        $( 'stop' ).onclick = function() { call( 'stop', { guid: guid } ); };
        $( 'publish' ).onclick = function() { call( 'publish', { guid: guid } ); };
        $( 'unpublish' ).onclick = function() { call( 'unpublish', { guid: guid } ); };
        $( 'zoom' ).onchange = function() {
            showPages();
            call( 'viewoptions', { zoom: $( 'zoom' ).value } );
        };
        $( 'reload' ).onclick = function() { send( 'reload', { guid: guid, toReload: [ 'differences', 'overlays' ] } ); };
        $( 'more' ).onclick = function() {
            appendDiffs = true;
            send( 'lazydiffs', { guid: guid } );
        };
        $( 'search-run' ).onclick = function() { send( 'search', { phrase: $( 'search' ).value } ); };
        $( 'visibility-save' ).onclick = function() {
            call( 'savevisibilitysettings', { guid: guid, differenceVisibilities: visibility.differenceVisibilities,
                filterVisibilities: visibility.filterVisibilities } );
        };
        $( 'profiles' ).onchange = function() {
            showProfiles( $( 'profiles' ).value );
            call( 'profile.sidebar.selection', sidebarIds() ).then( loadVisibility );
        };
        $( 'profile-defaults' ).onclick = function() {
            call( 'profile.sidebar.defaults', sidebarIds() ).then( function( r ) {
                profiles = r.profiles;
                showProfiles( r.id );
                call( 'profile.sidebar.selection', sidebarIds() ).then( loadVisibility );
            } );
        };
        $( 'profile-cleanup' ).onclick = function() {
            call( 'cleanupprofile', { profileID: $( 'profiles' ).value || null, comparisonID: guid } ).then( loadSidebar );
        };
        $( 'profile-create' ).onclick = function() {
            var name = prompt( t( 'profile.name' ) );
            if( name ) {
                // a profile of the program (scope 4) is copied by its id, one of the user by the id of the profile of the program it came from
                var p = profiles.find( function( c ) { return c.id === $( 'profiles' ).value; } ) || {};
                call( 'profile.create', { name: name, sourceProfileId: p.scope === 4 ? p.id : p.sourceDefaultProfileId || '' } ).then( function( r ) {
                    profiles = r.profiles;
                    showProfiles( r.id );
                } );
            }
        };
        $( 'profile-duplicate' ).onclick = function() {
            var name = prompt( t( 'profile.name' ) );
            if( name ) {
                call( 'duplicateconfig', { guid: $( 'profiles' ).value, configname: name } ).then( function( r ) {
                    profiles = r.profiles;
                    showProfiles( r.id );
                } );
            }
        };
        $( 'profile-delete' ).onclick = function() {
            call( 'deleteprofile', { guid: $( 'profiles' ).value } ).then( function( r ) {
                profiles = r.profiles;
                showProfiles();
            } );
        };
        $( 'profile-publish' ).onclick = function() { call( 'publishconfig', { guid: $( 'profiles' ).value } ); };
        $( 'profile-import' ).onchange = function() {
            var file = $( 'profile-import' ).files[0];
            if( file ) {
                call( 'importconfig', { attachments: [ { name: file.name, lastModified: file.lastModified } ] }, [ file ] );
            }
        };
        $( 'nav-new' ).onclick = function( e ) {
            e.preventDefault();
            if( guid ) {
                send( 'disconnect', { guid: guid, searchActive: false } );
            }
            openComparison( null );
        };
        $( 'nav-list' ).onclick = function( e ) {
            e.preventDefault();
            openList();
        };
        $( 'list-search' ).onclick = searchList;
        $( 'list-all' ).onclick = function() {
            call( 'getcomparisons', {} ).then( function( r ) { showComparisons( r.comparisons ); } );
        };
        document.addEventListener( 'visibilitychange', function() {
            if( guid && pollingID ) {
                call( 'idle', { guid: guid, pollingID: pollingID, idle: document.hidden } );
            }
        } );
        window.addEventListener( 'pagehide', function() {
            if( guid && pollingID ) {
                navigator.sendBeacon( base + '/disconnect', new Blob( [ JSON.stringify( { guid: guid, pollingID: pollingID } ) ],
                    { type: 'application/json' } ) );
            }
        } );
        setInterval( function() {
            if( guid ) {
                send( 'usersessionaccess', { guid: guid } );
                call( 'updatecontingent', {} ).then( showContingent );
            }
        }, 60000 );
    }

    window.addEventListener( 'load', function() {
        wire();
        var id = path.substring( base.length ).replace( /^\//, '' ) || null;
        connect( function() {
            if( location.hash === '#list' ) {
                openList();
            } else if( guid ) {
                // the socket was connected again: the page keeps what it shows
                send( 'subscribe', { guid: guid } );
            } else {
                openComparison( id );
            }
        } );
    } );
})();
