-- Tables and function the servlet queries
CREATE TABLE IF NOT EXISTS auth (auth text PRIMARY KEY, passwd text, dir text, aktman text);
CREATE OR REPLACE FUNCTION aktman(text) RETURNS text AS $$
SELECT aktman FROM auth WHERE auth = $1
$$ LANGUAGE sql;
CREATE TABLE IF NOT EXISTS pgf_pk (kdnr text PRIMARY KEY, passwort text, man text, name1 text);
CREATE TABLE IF NOT EXISTS pgf_termine (oid serial PRIMARY KEY, username text DEFAULT '', man text DEFAULT '', wo text, kurz text, lang text, wiederholung text, mailto text, parameter text, von timestamp, bis timestamp);
CREATE TABLE IF NOT EXISTS pgf_caldefaults (username text DEFAULT '', followup text, h1 text, h2 text, h3 text, h4 text, h5 text, h6 text, fontsize text, inactiveweekbg text, activeweekbg text, inactivesatbg text, inactivesunbg text, activesatbg text, activesunbg text, inactiveweekfont text, activeweekfont text, inactivesatfont text, inactivesunfont text, activesatfont text, activesunfont text, kwfont text, headerweekfont text, headersatfont text, headersunfont text, tablebg text, kwbg text, headerkwbg text, headerweekbg text, headersatbg text, headersunbg text);
