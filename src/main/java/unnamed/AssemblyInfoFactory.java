/*
 * Writes one AssemblyInfo.java source per command-line argument, each in its own folder under
 * assemblyinfos, holding assembly-level attribute annotations on an empty interface. main looks up
 * each argument in the name table and hands the opened writer to writeAssemblyInfo. An argument
 * missing from the table ends the run with an exception.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AssemblyInfoFactory {
	/**
	 * Keys are the exact argument strings main accepts, and values become the title suffix. For
	 * example, "pdfc" gives a title ending in "PDFC".
	 */
	public final static Map<String, String> DLL_TO_NAME = new HashMap<>() {
		{
			put("log4j-1.2.15", "log4j");
			put("jbig2", "jbig2");
			put("pdfc", "PDFC");
			put("pdfc_simple", "PDFC_simple");
			put("pdfparser", "PDFParser");
		}
	};

	public static void main(String[] dlls) throws IOException {
		// The result of mkdir is ignored, so a directory that already exists is simply reused.
		new File("assemblyinfos").mkdir();
		for (String dll : dlls) {
			new File("assemblyinfos/"+dll).mkdir();
			var assemblyInfo = new File("assemblyinfos/"+dll+"/AssemblyInfo.java");
			// The file is created or truncated before the name lookup, so an unknown argument
			// still leaves an empty AssemblyInfo.java.
			var w = new BufferedWriter(new FileWriter(assemblyInfo));
			try {
				var name = DLL_TO_NAME.get(dll);
				// Throwing here ends the loop, so later arguments get no file while earlier ones
				// keep theirs.
				if( name == null )
					throw new IllegalArgumentException("Dll Name unknown: " + dll);
				else
					writeAssemblyInfo(w, name);
			} finally {
				// Closing in finally flushes the buffered text and releases the file even when the
				// lookup fails.
				w.close();
			}
		}
	}

	private static void writeAssemblyInfo(BufferedWriter w, String name) throws IOException {
		// Only the title line depends on name; everything else is fixed text written in a single
		// call.
		w.write(new StringBuilder()
				.append("@cli.System.Reflection.AssemblyCopyrightAttribute.Annotation(\n")
				.append("  \"Copyright (C) 2000-2013 Acme Labs\"\n")
				.append(")\n")
				.append("@cli.System.Reflection.AssemblyTitleAttribute.Annotation(\"Acme Publisher - ")
				.append(name)
				.append("\")\n")
				.append("@cli.System.Reflection.AssemblyProductAttribute.Annotation(\"Acme Publisher .NET\")\n")
				.append("@cli.System.Reflection.AssemblyCompanyAttribute.Annotation(\"Acme Labs\")\n")
				.append("@cli.System.Runtime.CompilerServices.InternalsVisibleToAttribute.Annotation(\"IKVM.Runtime, PublicKey=0024000004800000940000000602000000240000525341310004000001000100676aeedd7e7c20023c4d50c9d13d296127edf6b753e334611b7d3f3826ecdd9cb37c8e245bd1dfcbc129316a551c4767305fa602a06368325a977e88f3dc80ccdd2bceaed8fb75584d80e5bf981704764838ec96d96c1222fc2e29a0e6ed4c66ef4b7a76a21ae95a8ba6c9c3dd12cda563c035c4b81bc96dc75b59d142680ec9\")\n")
				.append("@cli.System.Security.AllowPartiallyTrustedCallersAttribute.Annotation\n")
				.append("interface assembly {}").toString());
	}
}
