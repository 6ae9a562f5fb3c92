;; The SimQL grammar. A query is whitespace-separated terms: a field search such as `name:foo` or
;; `count>=3`, or a plain string search. Values are unquoted words or double-quoted text, where
;; each quote stands as a [:dblquote] node and each `*` as a [:wildcard] node.
(ns ^{:doc "Parse a SimQL query into a parse tree."} bitpattern.simql.parser.impl.parser
  (:require [instaparse.core :as insta]))

(def ^:private grammar
  "query = <ws>? (term (<ws> term)* <ws>?)?
   <term> = field-search / string-search
   field-search = field operator value
   field = #'[^\\s\"*:=<>!]+'
   operator = '<=' / '>=' / '==' / '!=' / ':' / '=' / '<' / '>'
   value = wildcard / text
   text = pieces
   string-search = pieces
   <pieces> = (plain | wildcard | quoted)+
   <quoted> = dblquote (inner | wildcard)* dblquote
   <plain> = #'[^\\s\"*]+'
   <inner> = #'[^\"*]+'
   dblquote = <'\"'>
   wildcard = <'*'>
   ws = #'\\s+'")

(def ^:private parser (insta/parser grammar))

(defn parse
  "Parse the SimQL `query`."
  [query]
  (parser query))
