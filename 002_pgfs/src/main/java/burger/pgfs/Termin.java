/*
 * Builds one appointment record from the current row of a ResultSet. The constructor first gives
 * every field a default and then reads the columns by name, so a failure partway through leaves
 * the later fields at their defaults and the exception is only printed. The getters return the
 * stored values; the hour and minute getters pad to two digits, and getZeitraum joins them into a
 * time span.
 */
package burger.pgfs;

import java.sql.ResultSet;
import java.util.Date;

/**
 * The Termin class.<br>
 * It contains all properties of a single Termin record, read from a ResultSet.<br>
 * The class is used as a struct.<br>
 */
	

public class Termin {



	/**
	 * The ResultSet must already be on a row, because every value is read from the current row.
	 */
	public Termin (ResultSet rs,ConfigDomParser setup, Debug debug) {
		this.setup=setup;
		this.debug=debug;
		oid=0l;
		von=new Date();
		dayVon=0;
		hVon=0;
		mVon=0;
		bis=new Date();
		dayBis=0;
		hBis=0;
		mBis=0;
		wo="";
		kurz="";
		lang="";
		wiederholung="";
		mailto="";
		parameter="";
		cc=0;

			try {

				// cc stores the number of columns in the row, not a column value; only getCc and
				// toString use it.
				cc=rs.getMetaData().getColumnCount();
				oid=rs.getLong("oid");
				// The "von" and "bis" columns are millisecond timestamps stored as text. For
				// example, "0" gives the epoch date, while a non-numeric value throws and skips
				// every read after it, so the day, hour, minute and text fields keep their
				// defaults.
				von=new Date(Long.parseLong(rs.getString("von")));
				bis=new Date( Long.parseLong(rs.getString("bis")));
				dayVon=rs.getInt("dayvon");
				dayBis=rs.getInt("daybis");
				hVon=rs.getInt("hvon");
				hBis=rs.getInt("hbis");
				mVon=rs.getInt("mvon");
				mBis=rs.getInt("mbis");
				debug.println("ALL","","","mbis:"+mBis);
				// For an SQL NULL, getString returns null, which replaces the "" default set
				// above.
				wo=rs.getString("wo");
				kurz=rs.getString("kurz");
				lang=rs.getString("lang");
				wiederholung=rs.getString("wiederholung");
				mailto=rs.getString("mailto");
				parameter=rs.getString("parameter");

			}
			catch(Exception e){e.printStackTrace();}



	}




		public java.util.Date getBis() {
			return bis;
		}


		public int getCc() {
			return cc;
		}

		public int getDayBis() {
			return dayBis;
		}

		public int getDayVon() {
			return dayVon;
		}


		/**
		 * @return The end hour, padded to two digits.
		 */
		public String getHBis() {
			// For example, 7 becomes "07" and 14 stays "14".
			if (hBis<=9) return "0"+hBis;
			return ""+hBis;
		}


		/**
		 * @return The start hour, padded to two digits.
		 */
		public String getHVon() {
			if (hVon <=9) return "0"+hVon;
			return ""+hVon;
		}


		public String getKurz() {
			return kurz;
		}


		public String getLang() {
			return lang;
		}


		/**
		 * @return The end minute, padded to two digits.
		 */
		public String getMBis() {
			if (mBis<=9) return "0"+mBis;
			return ""+mBis;
		}


		/**
		 * @return The start minute, padded to two digits.
		 */
		public String getMVon() {
			if (mVon<=9) return "0"+mVon;
			return ""+mVon;
		}






		public String getMailto() {
			return mailto;
		}


		public long getOid() {
			return oid;
		}


		public String getParameter() {
			return parameter;
		}


		public java.util.Date getVon() {
			return von;
		}


		public String getWiederholung() {
			return wiederholung;
		}


		public String getWo() {
			return wo;
		}



		/**
		 * @return The time span "hh:mm-hh:mm", or "" if start and end are equal.
		 */
		public String getZeitraum() {

			// Date.equals compares millisecond values, so identical start and end timestamps give
			// no span; otherwise 9:05 to 10:30 gives "09:05-10:30".
			if (getVon().equals(getBis()))
				return "";	  	
			return getHVon()+":"+getMVon()+"-"+ getHBis()+":"+getMBis();
		}


		@Override
		public String toString() {
			
			return
			"oid="+oid+" "+
			"von:"+von+" "+"dayVon:"+this.getDayVon()+" "+getHVon()+":"+getMVon()+" "+
			"bis:"+bis+" "+"dayBis:"+this.getDayBis()+" "+getHBis()+":"+getMBis()+" "+
			"wo:"+wo+" "+
			"kurz:"+kurz+" "+
			"lang:"+lang+" "+
			"wiederholung:"+wiederholung+" "+
			"mailto:"+mailto+" "+
			"parameter:"+parameter+" "+
			"cc:"+cc
			;

		}

		static String Version = "csb - Termin - Ver.:4.0";

		static String Copyright = "(c) by J.Doe 1998-2009";

		private long oid=0l;		





		private java.util.Date von=null;
		private int   dayVon=0;
		private int   hVon=0;
		private int   mVon=0;


		private java.util.Date bis =null;
		private int   dayBis=0;
		private int   hBis=0;
		private int   mBis=0;





		private String wo=null;
		private String kurz=null;
		private String lang=null;
		private String wiederholung=null;
		private String mailto=null;
		private String parameter=null;







		private int   cc=0;
		private ConfigDomParser setup=null;
		private Debug debug = null;






}
