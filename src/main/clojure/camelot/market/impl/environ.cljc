;; Settings read from the environment: `(env :camelot-datadir)` reads the CAMELOT_DATADIR variable,
;; else the camelot.datadir system property, else nil.
(ns ^{:doc "Environment settings."} camelot.market.impl.environ
  (:require [clojure.string :as string]))

(defn env
  [k]
  (let [n (name k)]
    (or (System/getenv (string/upper-case (string/replace n "-" "_")))
        (System/getProperty (string/replace n "-" ".")))))
