;; Directory checks for paths.cljc: create a directory on demand, and assert that a directory, or
;; a path's parent, is usable, throwing ex-info naming the path otherwise.
(ns ^{:doc "Directory helpers."} camelot.market.impl.util
  (:require [camelot.market.impl.io :as io]))

(defn initialise-dir
  "Create the directory `d` and its parents when missing."
  [d]
  (when-not (io/exists? d)
    (io/mkdirs d)))

(defn assert-dir
  "Return `d` when it is a readable and writable directory, else throw."
  [d]
  (if (and (io/directory? d) (io/readable? d) (io/writable? d))
    d
    (throw (ex-info (str "Not a readable and writable directory: " d)
                    {:path d}))))

(defn assert-parent-dir
  "Return `p` when its parent passes assert-dir, else throw."
  [p]
  (assert-dir (io/parent p))
  p)
