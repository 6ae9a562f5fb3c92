;; The operating system's per-user base directories for configuration and data: APPDATA and
;; LOCALAPPDATA on Windows, ~/Library/Application Support on macOS, and otherwise the XDG
;; variables, defaulting to ~/.config and ~/.local/share.
(ns ^{:doc "Platform base directories."} camelot.market.impl.platform
  (:require [camelot.market.impl.io :as io]
            [clojure.string :as string]))

(defn- base-dir
  [windows-var xdg-var & xdg-default]
  (let [os (string/lower-case (System/getProperty "os.name"))
        home (System/getProperty "user.home")]
    (cond
      (string/starts-with? os "windows") (System/getenv windows-var)
      (string/starts-with? os "mac") (io/file home "Library" "Application Support")
      :else (or (System/getenv xdg-var) (apply io/file home xdg-default)))))

(defn base-config-dir
  []
  (base-dir "APPDATA" "XDG_CONFIG_HOME" ".config"))

(defn base-data-dir
  []
  (base-dir "LOCALAPPDATA" "XDG_DATA_HOME" ".local" "share"))
